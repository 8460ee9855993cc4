/*
 * AdRequestCallback whose onAdLoaded hands the content to the static FiveAdInFeed.showAd, together
 * with the feed stored at construction.
 */
package app.ad;

import app.ad.error.AdContent;

import com.five_corp.ad.FiveAdInFeed;

/**
 * 受け取った広告をFiveAdInFeedに渡すコールバック。
 */
public class FeedAdEventListener implements AdRequestCallback {
    public final FiveAdInFeed feed;

    public FeedAdEventListener(FiveAdInFeed feed) {
        this.feed = feed;
    }

    @Override
    public void onAdLoaded(AdContent content) {
        FiveAdInFeed.showAd(this.feed, content);
    }
}
