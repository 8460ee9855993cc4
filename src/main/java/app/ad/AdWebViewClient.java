/*
 * Intercepts three fixed macro URLs in an ad WebView and turns them into click, close and replay
 * calls on the feed ad's controller, each given the current player position.
 */
package app.ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.five_corp.ad.FiveAdInFeed;

public class AdWebViewClient extends WebViewClient {
    public final FiveAdInFeed ad;

    public AdWebViewClient(FiveAdInFeed feed) {
        this.ad = feed;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Returning true stops the WebView from loading the macro URL, while any other URL
            // returns false and loads normally; the position is 0 when the feed has no player
            // view.
            if (!url.equals("https://macro.sdk.example/click")) {
                if (!url.equals("https://macro.sdk.example/closeDeprecated")) {
                    if (!url.equals("https://macro.sdk.example/replay")) {
                        return false;
                    }
                    FiveAdInFeed.controllerOf(this.ad).replay(FiveAdInFeed.playerViewOf(this.ad) != null ? FiveAdInFeed.playerViewOf(this.ad).player.getPosition() : 0);
                    return true;
                }
                FiveAdInFeed.controllerOf(this.ad).onClose(FiveAdInFeed.playerViewOf(this.ad) != null ? FiveAdInFeed.playerViewOf(this.ad).player.getPosition() : 0);
                return true;
            }
            FiveAdInFeed.controllerOf(this.ad).onClick(FiveAdInFeed.playerViewOf(this.ad) != null ? FiveAdInFeed.playerViewOf(this.ad).player.getPosition() : 0);
            return true;
        } catch (Throwable th) {
            ErrorReporter.reportException(th);
            return false;
        }
    }
}
