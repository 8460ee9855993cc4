/*
 * STAND-IN for the banner ad service's view (not served by any registry here). It hands its slot,
 * the location id, on to the project's ad SDK: start() starts the SDK (once per process) and loads
 * a custom-layout ad for that slot from the SDK's ad server (the stand-in web server), shown in
 * this view. The SDK's callbacks go to the listener: a load to onReceiveAd, an error to
 * onFailedToReceiveAd with NO_AD (NEED_CONNECTION for a network error), codes on which the app
 * does not retry; a click to onClickAd. pause() hides the ad, start() shows a loaded ad again or
 * loads a new one, stop() drops it. Only the members the app calls.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;

import app.ad.ServiceLocator;

public class ADG extends FrameLayout {

    public enum AdFrameSize { SP }

    /** The app id the stand-in starts the SDK with. */
    static final String APP_ID = "obrinia";

    private ADGListener listener;
    private String locationId;
    private FiveAdCustomLayout ad;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (ad != null && (ad.getState() == FiveAdState.LOADED || ad.getState() == FiveAdState.LOADING)) {
            ad.setVisibility(VISIBLE);
            return;
        }
        ServiceLocator.initialize(getContext(), new FiveAdConfig(APP_ID));
        removeAllViews();
        ad = new FiveAdCustomLayout(getContext(), locationId, (int) (320 * getResources().getDisplayMetrics().density));
        ad.setListener(new Forwarder(ad));
        addView(ad);
        ad.loadAdAsync();
    }

    public void pause() {
        if (ad != null) ad.setVisibility(INVISIBLE);
    }

    public void stop() {
        removeAllViews();
        ad = null;
    }

    /** Hands the SDK's callbacks of the current ad on to the app's listener. */
    private class Forwarder implements FiveAdListener {
        private final FiveAdInterface own;

        Forwarder(FiveAdInterface own) {
            this.own = own;
        }

        private boolean current() {
            return listener != null && own == ad;
        }

        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            if (current()) listener.onReceiveAd();
        }

        @Override
        public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            if (current()) listener.onFailedToReceiveAd(errorCode == ErrorCode.NETWORK_ERROR
                    ? ADGConsts.ADGErrorCode.NEED_CONNECTION : ADGConsts.ADGErrorCode.NO_AD);
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
            if (current()) listener.onClickAd();
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdImpressionImage(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdStall(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdRecover(FiveAdInterface ad) {
        }
    }
}
