/*
 * Exposes a rewarded video ad by forwarding each FiveAdInterface call to a RewardVideoAdController
 * made for this instance. Most calls go through the controller's adPresenter. The listener is
 * wrapped with this ad in an AdListenerHolder, so callbacks report this object as the ad.
 */
package com.five_corp.ad;

import android.app.Activity;

import app.ad.AdListenerHolder;
import app.ad.RewardVideoAdController;

/**
 * 動画リワード広告です。読み込み後にshow()で全画面表示します。
 * The SDK must be started with ServiceLocator.initialize first.
 */
public class FiveAdVideoReward implements FiveAdInterface {
    private final RewardVideoAdController controller;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.controller = new RewardVideoAdController(activity, slotId);
    }

    @Override
    public void setListener(FiveAdListener listener) {
        controller.adPresenter.setListener(new AdListenerHolder(this, listener));
    }

    @Override
    public void loadAdAsync() {
        // The controller itself goes along with the load request. show() later asks that same
        // controller whether it can display.
        controller.adPresenter.loadAd(true, controller);
    }

    /** 読み込み済みのときだけ表示し、trueを返します。 */
    public boolean show() {
        return controller.tryShow();
    }

    @Override
    public FiveAdState getState() {
        return controller.adPresenter.getState();
    }

    @Override
    public String getSlotId() {
        // The slot id is read back from the controller; this class does not store it.
        return controller.getAdId();
    }

    @Override
    public CreativeType getCreativeType() {
        return controller.adPresenter.getCreativeType();
    }

    @Override
    public void enableSound(boolean enabled) {
        controller.adPresenter.setSoundEnabled(enabled);
    }
}
