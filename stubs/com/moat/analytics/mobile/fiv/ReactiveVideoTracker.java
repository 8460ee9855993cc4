// Stand-in for the viewability service that app.moat.wrapper.MoatBridge loads by reflection.
// It is not the service: it carries only the classes and members MoatBridge reflects on, measures
// nothing, and records the calls it is given in CALLS so that a test can see them.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {
    /** The calls of every tracker, in order: "partner CODE", "track METADATA DURATION VIEW-CLASS", "event TYPE", "volume V", "stop". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    ReactiveVideoTracker(MoatPlugin plugin) {
        CALLS.add("partner " + ((ReactiveVideoTrackerPlugin) plugin).partnerCode);
    }

    public boolean trackVideoAd(Map<String, String> metadata, Integer duration, View view) {
        CALLS.add("track " + metadata + " " + duration + " " + view.getClass().getSimpleName());
        return true;
    }

    public void setPlayerVolume(Double volume) {
        CALLS.add("volume " + volume);
    }

    public void dispatchEvent(MoatAdEvent event) {
        CALLS.add("event " + event.eventType);
    }

    public void stopTracking() {
        CALLS.add("stop");
    }
}
