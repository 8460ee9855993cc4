package app.ad.error.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Helpers for the web views the SDK opens itself. */
public final class WebViewUtils {
    /** An in-app web view needs an Activity to show its window over. */
    public static boolean canRedirectIn(Context context) {
        return context instanceof Activity;
    }

    /** Opens url in a full-screen web view over the activity; back closes it. */
    public static void redirectIn(Context context, String url) {
        final WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                webView.destroy();
            }
        });
        dialog.show();
        webView.loadUrl(url);
    }

    /** The scale of the page content, from CSS pixels to view pixels. */
    @SuppressWarnings("deprecation")
    public static float getScale(WebView webView) {
        return webView.getScale();
    }
}
