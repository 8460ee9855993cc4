/*
 * AdRequestCallback whose onAdLoaded forwards the content to the static FiveAdW320H180.showAd,
 * along with the feed stored at construction.
 */
package app.ad;

import app.ad.error.AdContent;

import com.five_corp.ad.FiveAdW320H180;

/**
 * 受け取った広告をFiveAdW320H180に渡すコールバック。
 */
public class FeedAdW320H180EventListener implements AdRequestCallback {
    public final FiveAdW320H180 feed;

    public FeedAdW320H180EventListener(FiveAdW320H180 feed) {
        this.feed = feed;
    }

    @Override
    public void onAdLoaded(AdContent adRequest) {
        FiveAdW320H180.showAd(this.feed, adRequest);
    }
}
