/*
 * A bounce ad view wrapping a VideoAdController: loadAdAsync starts the load with a
 * BounceAdListener, showAd builds the player through FiveAdInFeed.attachPlayer and scales the view
 * open, and close and reopen scale it shut or open again. The closed and animating flags are the
 * state these steps share. The static accessors let other SDK classes reach the controller, the
 * animating flag and the player.
 */
package com.five_corp.ad;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import app.ad.AdInitializer;
import app.ad.AdListenerHolder;
import app.ad.BounceAdListener;
import app.ad.BounceAnimationListener;
import app.ad.BounceCloseAnimationListener;
import app.ad.BounceClickListener;
import app.ad.ServiceLocator;
import app.ad.VideoAdController;
import app.ad.VideoPlayerView;
import app.ad.error.AdContent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 読み込み後に展開し、視聴完了などで閉じる広告です。タップで広告先を開きます。
 * The SDK must be started with ServiceLocator.initialize first.
 */
public class FiveAdBounce extends FrameLayout implements FiveAdInterface {
    /**
     * Used for both the opening and the closing animation.
     */
    private static final long ANIMATION_MS = 300L;
    private final AdInitializer initializer;
    private final VideoAdController controller;
    private final int widthPx;
    /** True while the open or close animation runs. */
    private final AtomicBoolean animating = new AtomicBoolean(false);
    private boolean closed = false;

    public FiveAdBounce(Context context, String slotId, int widthPx) {
        super(context);
        this.initializer = ServiceLocator.getInstance().adInitializer;
        this.controller = new VideoAdController(this, context, slotId, FiveAdFormat.BOUNCE, this, initializer);
        this.widthPx = widthPx;
        setOnClickListener(new BounceClickListener(this));
    }

    public static VideoAdController controllerOf(FiveAdBounce bounce) {
        return bounce.controller;
    }

    /** Shows the loaded ad and opens the bounce. */
    public static void showAd(FiveAdBounce bounce, AdContent content) {
        // Height keeps the ad's aspect ratio at this width; multiplying before dividing keeps
        // integer precision, e.g. width 1080 with a 1920x1080 ad gives 1080*1080/1920 = 607. An ad
        // width of zero throws ArithmeticException.
        int height = bounce.widthPx * content.ad.size.height / content.ad.size.width;
        FiveAdInFeed.attachPlayer(bounce, bounce.controller, bounce.initializer, content, bounce.widthPx, height);
        bounce.animate(0f, 1f, false);
    }

    /** Closes the bounce, once. */
    public static void close(FiveAdBounce bounce) {
        // A second close does nothing, so the closing animation runs once until reopen clears the
        // flag.
        if (bounce.closed) {
            return;
        }
        bounce.closed = true;
        bounce.animate(1f, 0f, true);
    }

    /** Opens the bounce again before a replay. */
    public static void reopen(FiveAdBounce bounce) {
        // Any running animation is cleared first, even when the view is already open and nothing
        // else happens.
        bounce.clearAnimation();
        if (bounce.closed) {
            bounce.closed = false;
            bounce.animate(0f, 1f, false);
        }
    }

    public static AtomicBoolean animatingOf(FiveAdBounce bounce) {
        return bounce.animating;
    }

    /** The player of the loaded ad, or null. */
    public static VideoPlayerView playerViewOf(FiveAdBounce bounce) {
        return bounce.controller.playerView.get();
    }

    private void animate(float fromY, float toY, boolean closing) {
        // Scales the height only, and this constructor puts the pivot at the top-left, so the view
        // opens downward from its top edge and closes up into it.
        Animation animation = new ScaleAnimation(1f, 1f, fromY, toY);
        animation.setDuration(ANIMATION_MS);
        // Keeps the end scale after the animation, so a closed bounce stays at zero height instead
        // of snapping back.
        animation.setFillAfter(true);
        animation.setAnimationListener(closing ? new BounceCloseAnimationListener(this) : new BounceAnimationListener(this));
        // Set before startAnimation, so the flag is already true when the animation begins.
        animating.set(true);
        startAnimation(animation);
    }

    @Override
    public void setListener(FiveAdListener listener) {
        controller.listenerHolder.set(new AdListenerHolder(this, listener));
    }

    @Override
    public void loadAdAsync() {
        controller.load(true, new BounceAdListener(this));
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
