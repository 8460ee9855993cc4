/*
 * Checks that a WebView can be created on this context: it builds one, calls loadUrl and sets it
 * to GONE, and if any step throws it records INITIALIZATION_ERROR_WEBVIEW in the service locator's
 * initialization error.
 */
package app.ad;

import app.ad.error.AdErrorCode;

import android.content.Context;
import android.webkit.WebView;

public final class WebViewInitTask extends SafeTask {
    public final Context context;
    public final ServiceLocator state;

    public WebViewInitTask(Context context, ServiceLocator serviceLocator) {
        this.context = context;
        this.state = serviceLocator;
    }

    @Override
    public void execute() {
        try {
            WebView webView = new WebView(this.context);
            webView.loadUrl("");
            webView.setVisibility(8);
        } catch (Throwable e) {
            this.state.initializationError.set(AdErrorCode.INITIALIZATION_ERROR_WEBVIEW);
        }
    }
}
