package app.ad;

import android.webkit.WebView;

/**
 * Finishes setting up an attached WebView on the main thread: the page's ad script keeps its state
 * in DOM storage.
 */
public class WebViewInitRunnable extends SafeTask {
    public final WebView webView;

    public WebViewInitRunnable(WebViewAdBridge bridge, WebView webView) {
        this.webView = webView;
    }

    @Override
    public void execute() {
        webView.getSettings().setDomStorageEnabled(true);
    }
}
