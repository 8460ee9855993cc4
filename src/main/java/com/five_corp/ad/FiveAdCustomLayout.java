/*
 * A custom layout ad view: the constructor builds a CustomLayoutView, puts it under an
 * AdViewController and adds it to fill this frame, and every interface method then forwards to
 * controller.renderer. Its size comes from onMeasure, which uses the fixed width and the height
 * the controller scales from that width.
 */
package com.five_corp.ad;

import android.content.Context;
import android.widget.FrameLayout;

import app.ad.AdInitializer;
import app.ad.CustomLayoutView;
import app.ad.AdListenerHolder;
import app.ad.AdViewController;
import app.ad.ServiceLocator;

/**
 * 任意サイズのカスタムレイアウト広告です。指定した幅で表示し、高さは広告の縦横比から決まります。
 * The SDK must be started with ServiceLocator.initialize first.
 */
public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
    private final AdViewController controller;
    private final int widthPx;

    public FiveAdCustomLayout(Context context, String slotId, int widthPx) {
        super(context);
        AdInitializer initializer = ServiceLocator.getInstance().adInitializer;
        CustomLayoutView layoutView = new CustomLayoutView(context, initializer);
        this.controller = new AdViewController(context, slotId, layoutView, initializer, false, true);
        this.widthPx = widthPx;
        // MATCH_PARENT on both axes, so the layout view takes whatever size onMeasure gives this
        // frame.
        addView(layoutView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setListener(FiveAdListener listener) {
        controller.renderer.setListener(new AdListenerHolder(this, listener));
    }

    @Override
    public void loadAdAsync() {
        controller.renderer.loadAd(true, controller);
    }

    @Override
    public FiveAdState getState() {
        return controller.renderer.getState();
    }

    @Override
    public String getSlotId() {
        return controller.renderer.slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        return controller.renderer.getCreativeType();
    }

    @Override
    public void enableSound(boolean enabled) {
        controller.renderer.setSoundEnabled(enabled);
    }

    /** 0 until the ad has loaded. */
    public int getLogicalHeight() {
        return controller.scaleToView(widthPx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored: the width is fixed at widthPx and the height follows
        // getLogicalHeight, so before a load the view measures with zero height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getLogicalHeight(), MeasureSpec.EXACTLY));
    }
}
