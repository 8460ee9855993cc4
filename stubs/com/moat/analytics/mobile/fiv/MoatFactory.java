// Stand-in for the viewability service that app.moat.wrapper.MoatBridge loads by reflection.
// It is not the service: it carries only the classes and members MoatBridge reflects on, and does nothing.
package com.moat.analytics.mobile.fiv;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        return new ReactiveVideoTracker(plugin);
    }
}
