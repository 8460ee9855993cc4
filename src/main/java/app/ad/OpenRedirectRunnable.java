package app.ad;

import app.ad.error.beacon.ShowRequest;
import app.ad.error.model.Ad;
import app.ad.error.model.RedirectType;
import app.ad.error.util.WebViewUtils;

import android.content.Intent;

/**
 * Opens a web ad's redirect on the main thread by the ad's redirect type, as ClickRedirectTask does
 * for a click on a controller's ad. The redirect beacon is sent when the type sends it.
 */
public class OpenRedirectRunnable extends SafeTask {
    public final WebViewAdBridge.RequestInterceptor interceptor;
    public final Ad ad;
    public final Intent intent;
    public final ShowRequest request;

    public OpenRedirectRunnable(WebViewAdBridge.RequestInterceptor interceptor, Ad ad, Intent intent, ShowRequest request) {
        this.interceptor = interceptor;
        this.ad = ad;
        this.intent = intent;
        this.request = request;
    }

    @Override
    public void execute() {
        RedirectType redirectType = ad.redirectType;
        if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW && WebViewUtils.canRedirectIn(interceptor.context)) {
            WebViewUtils.redirectIn(interceptor.context, intent.getDataString());
        } else if (redirectType == RedirectType.BEACON) {
            request.tracked = true;
            interceptor.tracker.enqueueAdBeacon(request);
        } else if (redirectType == RedirectType.REDIRECT_TO_APP && ad.appUrl != null) {
            request.tracked = true;
            interceptor.tracker.enqueueAdBeacon(request);
            try {
                Intent appIntent = Intent.parseUri(ad.appUrl, Intent.URI_INTENT_SCHEME);
                // The context is the application's, so the app is started in a new task.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                interceptor.context.startActivity(appIntent);
            } catch (Throwable e) {
                interceptor.context.startActivity(intent);
            }
        } else {
            interceptor.context.startActivity(intent);
        }
    }
}
