/*
 * An in-feed ad view built on a LegacyAdController: loadAdAsync starts the load with a
 * FeedAdEventListener, and showAd sizes the ad to the view's width and hands it to attachPlayer.
 * attachPlayer is shared with FiveAdBounce, which passes its VideoAdController; the parameter type
 * requires that to be a LegacyAdController. attachPlayer works only from its arguments, never from
 * this class's fields. The interface methods forward to the controller.
 */
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

import app.ad.AdInitializer;
import app.ad.AdListenerHolder;
import app.ad.BounceLayout;
import app.ad.FeedAdEventListener;
import app.ad.LegacyAdController;
import app.ad.LongClickBlocker;
import app.ad.ServiceLocator;
import app.ad.VideoPlayerView;
import app.ad.error.AdContent;

/**
 * フィード内に置く広告です。指定した幅で表示し、高さは広告の縦横比から決まります。
 * The SDK must be started with ServiceLocator.initialize first.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    private final AdInitializer initializer;
    private final LegacyAdController controller;
    private final int widthPx;

    public FiveAdInFeed(Context context, String slotId, int widthPx) {
        super(context);
        this.initializer = ServiceLocator.getInstance().adInitializer;
        this.controller = new LegacyAdController(context, slotId, FiveAdFormat.IN_FEED, this, initializer);
        this.widthPx = widthPx;
        setOnLongClickListener(new LongClickBlocker(this));
    }

    /** The player of the loaded ad, or null. */
    public static VideoPlayerView playerViewOf(FiveAdInFeed feed) {
        return feed.controller.playerView.get();
    }

    /** Shows the loaded ad at the feed's width. */
    public static void showAd(FiveAdInFeed feed, AdContent content) {
        // Same aspect-ratio rule as the bounce: width 640 with a 320x180 ad gives 640*180/320 =
        // 360.
        int height = feed.widthPx * content.ad.size.height / content.ad.size.width;
        attachPlayer(feed, feed.controller, feed.initializer, content, feed.widthPx, height);
    }

    public static LegacyAdController controllerOf(FiveAdInFeed feed) {
        return feed.controller;
    }

    /**
     * Builds the player for a frame of the given size, the ad filling it, and lets the controller
     * add it to the frame.
     */
    static VideoPlayerView attachPlayer(FrameLayout frame, LegacyAdController controller, AdInitializer initializer,
            AdContent content, int width, int height) {
        // All four layout parts get the same full width and height at origin (0,0), so the ad
        // fills the frame with no inset or offset.
        BounceLayout layout = new BounceLayout(new BounceLayout.Padding(width, height),
                new BounceLayout.Frame(0, 0, width, height), new BounceLayout.Padding(width, height),
                new BounceLayout.Frame(0, 0, width, height));
        // The frame fills two argument positions; every other dependency comes from the shared
        // initializer, including the state snapshot read when the player is built.
        VideoPlayerView player = new VideoPlayerView(frame.getContext(), initializer.keyFactory, initializer.stateObserver,
                initializer.storageWorker, content, initializer.movieCacheManager, layout, frame, frame, controller,
                initializer.sequencer, initializer.imageLoader, initializer.stateManager.snapshot, initializer.taskPool);
        controller.attachPlayer(player, layout);
        // Neither showAd uses the returned player.
        return player;
    }

    @Override
    public void setListener(FiveAdListener listener) {
        controller.listenerHolder.set(new AdListenerHolder(this, listener));
    }

    @Override
    public void loadAdAsync() {
        controller.load(true, new FeedAdEventListener(this));
    }

    @Override
    public FiveAdState getState() {
        return controller.getState();
    }

    @Override
    public String getSlotId() {
        return controller.slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        return controller.getCreativeType();
    }

    @Override
    public void enableSound(boolean enabled) {
        controller.toggleSound(enabled);
    }
}
