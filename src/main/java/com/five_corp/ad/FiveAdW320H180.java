/*
 * Implements a fixed-size ad view: a FrameLayout that owns a LegacyAdController built with the
 * W320_H180 format, this view as host and the shared AdInitializer from ServiceLocator. Interface
 * calls forward to that controller. Loading passes a FeedAdW320H180EventListener for this view.
 * showAd then attaches the player through FiveAdInFeed at the pixel size for the screen's density.
 */
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

import app.ad.AdInitializer;
import app.ad.AdListenerHolder;
import app.ad.FeedAdW320H180EventListener;
import app.ad.LegacyAdController;
import app.ad.ServiceLocator;
import app.ad.error.AdContent;

/**
 * 320x180 (dp) 固定サイズの広告です。
 * The SDK must be started with ServiceLocator.initialize first.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private final AdInitializer initializer;
    private final LegacyAdController controller;

    public FiveAdW320H180(Context context, String slotId) {
        super(context);
        this.initializer = ServiceLocator.getInstance().adInitializer;
        this.controller = new LegacyAdController(context, slotId, FiveAdFormat.W320_H180, this, initializer);
    }

    /** Shows the loaded ad at 320x180 dp. */
    public static void showAd(FiveAdW320H180 ad, AdContent content) {
        // Converts dp to pixels. At density 2.0 the player gets 640x360 px. The int casts
        // truncate, so at 2.625 it gets 840x472 rather than 840x472.5.
        float density = ad.getResources().getDisplayMetrics().density;
        FiveAdInFeed.attachPlayer(ad, ad.controller, ad.initializer, content, (int) (320 * density), (int) (180 * density));
    }

    @Override
    public void setListener(FiveAdListener listener) {
        // The listener is wrapped with this view so callbacks name this ad. It is stored on the
        // controller's holder rather than passed at load.
        controller.listenerHolder.set(new AdListenerHolder(this, listener));
    }

    @Override
    public void loadAdAsync() {
        controller.load(true, new FeedAdW320H180EventListener(this));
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
