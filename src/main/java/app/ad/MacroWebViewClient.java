/*
 * Intercepts navigations from ad HTML inside a WebView. Three fixed adserver URLs become click,
 * close and answer calls on the listener, and anything else loads normally.
 */
package app.ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** webview の中で動く広告HTMLからの呼び出しをフックするためのクライアント */
public final class MacroWebViewClient extends WebViewClient {
    public final WebAdView.WebAdListener callback;

    public MacroWebViewClient(final WebAdView.WebAdListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning true stops the WebView from loading the URL; only URLs outside the macro set
        // return false.
        int answer = -1;
        try {
            // クリック
            if (url.equals("https://macro.adserver.example/click")) {
                this.callback.onClick();
                return true;
            }
            // 閉じるボタン押下
            if (url.equals("https://macro.adserver.example/closeDeprecated")) {
                this.callback.onClose();
                return true;
            }
            // 選択肢回答以外はフックしない
            if (!url.startsWith("https://macro.adserver.example/choice")) {
                return false;
            }
        }
        catch (Throwable q) {
            // A null url or a throwing callback lands here and is reported, and the URL is still
            // not loaded.
            ErrorReporter.reportException(q);
            return true;
        }
        try {
            // The answer is the text after the choice prefix, so a suffix "3" gives answer 3; an
            // empty or non-numeric suffix throws and is passed to onError.
            answer = Integer.parseInt(url.replace("https://macro.adserver.example/choice", ""));
        }
        catch (Throwable q) {
            try {
                this.callback.onError(q);
                new StringBuilder().append("failed to send onAnswer. url = ").append(url).toString();
                return true;
            }
            catch (Throwable q2) {
                ErrorReporter.reportException(q2);
                return true;
            }
        }
        try {
            this.callback.onProgress(answer);
            return true;
        }
        catch (Throwable q) {
            ErrorReporter.reportException(q);
        }
        return true;
    }
}
