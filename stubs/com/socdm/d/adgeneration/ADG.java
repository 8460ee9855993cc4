/*
 * STAND-IN for the banner ad service's view (not served by any registry here). It shows no ad:
 * start() answers the listener once on the main thread with ADGErrorCode.NO_AD, a code on which
 * the app does not retry. Only the members the app calls.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ADG extends View {

    public enum AdFrameSize { SP }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADGListener listener;
    private String locationId;
    private AdFrameSize adFrameSize;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
            }
        });
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
