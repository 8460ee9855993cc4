// Stand-in for the viewability service that app.moat.wrapper.MoatBridge loads by reflection.
// It is not the service: it carries only the classes and members MoatBridge reflects on, and does nothing.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    public boolean trackVideoAd(Map<String, String> metadata, Integer startTime, View view) {
        return true;
    }

    public void setPlayerVolume(Double volume) {
    }

    public void dispatchEvent(MoatAdEvent event) {
    }

    public void stopTracking() {
    }
}
