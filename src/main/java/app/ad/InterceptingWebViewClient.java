/*
 * WebViewClient that offers each resource URL to a WebViewRequestInterceptor before the default
 * handling.
 */
package app.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.five_corp.ad.WebViewRequestInterceptor;

public class InterceptingWebViewClient extends WebViewClient {
    public final WebViewRequestInterceptor requestInterceptor;

    public InterceptingWebViewClient(WebViewAdBridge adView, WebViewRequestInterceptor requestInterceptor) {
        super();
        this.requestInterceptor = requestInterceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            // A non-null response is served in place of the normal load. A null result falls back
            // to WebViewClient's default handling.
            WebResourceResponse result = requestInterceptor.shouldInterceptRequest(view, url);
            if (result != null) {
                return result;
            }
            return super.shouldInterceptRequest(view, url);
        } catch (Throwable e) {
            Logger.reportException(e);
            return super.shouldInterceptRequest(view, url);
        }
    }
}
