/*
 * Receives the AdContent of an ad once it has loaded.
 */
package app.ad;

import app.ad.error.AdContent;

public interface AdRequestCallback {
  void onAdLoaded(AdContent adRef);
}
