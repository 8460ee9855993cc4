/*
 * SafeTask run on a click: it turns the show beacon into a redirect URL and wraps it in a view
 * intent. A started controller handles the redirect itself through dispatchRedirect. Otherwise a
 * RedirectTask carrying that intent and URL is posted to the controller's handler.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.beacon.ShowRequest;

import android.content.Intent;
import android.net.Uri;

public class OpenUrlTask extends SafeTask {

    public final LegacyAdController host;
    public final ShowRequest beacon;
    public final String url;
    public final AdListenerHolder listener;
    public final AdContent response;
    public final boolean openInApp;

    public OpenUrlTask(LegacyAdController host, ShowRequest beacon, String url, AdListenerHolder listener, AdContent response, boolean openInApp) {
        this.host = host;
        this.beacon = beacon;
        this.url = url;
        this.listener = listener;
        this.response = response;
        this.openInApp = openInApp;
    }

    @Override
    public void execute() {
        // The tracked flag is cleared before the URL is built, so the redirect URL is built from
        // an untracked beacon; RedirectTask sets it again for the types that enqueue the beacon.
        beacon.tracked = false;
        final String redirectUrl = ((AdUrlBuilder) LegacyAdController.getAdConfig(host)).buildBeaconUrl(beacon);
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(redirectUrl));
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a context that may not
        // be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (LegacyAdController.isStarted(host)) {
            LegacyAdController.dispatchRedirect(host, url, intent, listener);
        } else {
            LegacyAdController.getHandler(host).post(new RedirectTask(this, intent, redirectUrl));
        }
    }
}
