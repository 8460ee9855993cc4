package app.ad;

import app.ad.error.model.Ad;
import app.ad.error.model.RedirectType;
import app.ad.error.util.WebViewUtils;

import android.content.Intent;

public class RedirectTask extends SafeTask {

    /**
     * Carries the ad response, beacon, listener and openInApp flag of the click.
     */
    public final OpenUrlTask owner;
    public final Intent intent;
    public final String url;

    public RedirectTask(OpenUrlTask owner, Intent intent, String url) {
        this.owner = owner;
        this.intent = intent;
        this.url = url;
    }

    /**
     * Opens the click destination according to the ad's redirect type, then possibly reports the
     * click.
     */
    @Override
    public void execute() {
        final Ad ad = owner.response.ad;
        final RedirectType redirectType = ad.redirectType;
        // Browser redirects start the view intent built by OpenUrlTask.
        if (redirectType == RedirectType.REDIRECT_IN_BROWSER) {
            LegacyAdController.startActivityFor(owner.host, intent);
        } else if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
            // The WebView is used only when the controller's context allows it; otherwise a
            // warning is logged and the browser intent is used instead.
            if (WebViewUtils.canRedirectIn(LegacyAdController.getContext(owner.host))) {
                // The URL is the redirect URL built from the beacon.
                WebViewUtils.redirectIn(LegacyAdController.getContext(owner.host), url);
            } else {
                owner.host.scheduler.warn(LegacyAdController.TAG, "FIVE SDK requires Activity for redirecting in WebView. Initialize FiveAdInstance with Activity rather than Application Context.");
                LegacyAdController.startActivityFor(owner.host, intent);
            }
        } else if (redirectType == RedirectType.BEACON) {
            // Beacon-only ads open nothing: the beacon is marked tracked and queued instead.
            owner.beacon.tracked = true;
            LegacyAdController.enqueueBeacon(owner.host, owner.beacon);
        } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
            String appUrl = ad.appUrl;
            if (appUrl != null) {
                // The beacon is queued before the app is launched, so it is sent even if launching
                // fails.
                owner.beacon.tracked = true;
                LegacyAdController.enqueueBeacon(owner.host, owner.beacon);
                try {
                    // URI_INTENT_SCHEME parses an intent: URI. If parsing or starting the activity
                    // throws, the browser intent is used instead.
                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                    LegacyAdController.getContext(owner.host).startActivity(appIntent);
                } catch (Throwable e) {
                    // fall back to redirecting in the browser
                    LegacyAdController.startActivityFor(owner.host, intent);
                }
            } else {
                // Without an app URL the click falls back to the browser and the beacon is not
                // queued.
                LegacyAdController.startActivityFor(owner.host, intent);
            }
        }
        // The click is reported after any redirect type, but only for in-app opens that have a
        // listener.
        if (owner.listener != null && owner.openInApp) {
            owner.listener.notifyClick();
        }
    }
}
