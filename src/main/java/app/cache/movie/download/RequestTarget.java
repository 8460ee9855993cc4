/*
 * Target for cache-only requests: it ignores bytes and lifecycle events and only steers how far
 * the download goes, through the request's validity and the ad's byte limit.
 */
package app.cache.movie.download;

import app.ad.error.model.Ad;
import app.ads.sdk.core.cache.MovieCacheRequest;
import app.ads.sdk.core.cache.Priority;

public class RequestTarget implements DownloadTarget {
   public MovieCacheRequest request;

   @Override
   public void onStart(int startOffset, boolean lengthKnown, DownloadListener listener, boolean existing) {
   }

   @Override
   public boolean canReadFrom(int offset) {
      Ad ad = this.request.getAd();
      // A limited ad wants data only below maxBytes. With maxBytes 300000 and offset 300000 this
      // returns false, so onComplete stops chaining ranges for this target.
      return ad != null && this.request.isValid() && (!ad.isLimited() || offset < ad.config.maxBytes);
   }

   @Override
   public void onBytes(byte[] data, int offsetInData, int size, int offsetInFile) {
   }

   @Override
   public void onDownloadStopped() {
   }

   @Override
   public boolean isReady() {
      return this.request.isValid();
   }

   @Override
   public boolean isComplete() {
      // A valid request for an unlimited ad wants the whole file, which makes the item request
      // ranges with length 0.
      Ad ad = this.request.getAd();
      return ad != null && this.request.isValid() && !ad.isLimited();
   }

   @Override
   public Priority getPriority() {
      return this.request.priority;
   }

   @Override
   public void onDownloadComplete() {
   }

   public RequestTarget(MovieCacheRequest request) {
      this.request = request;
   }
}
