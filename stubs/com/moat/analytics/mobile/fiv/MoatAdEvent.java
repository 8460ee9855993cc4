// Stand-in for the viewability service that app.moat.wrapper.MoatBridge loads by reflection.
// It is not the service: it carries only the classes and members MoatBridge reflects on, and does nothing.
package com.moat.analytics.mobile.fiv;

public class MoatAdEvent {
    public final MoatAdEventType eventType;

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead, Double adVolume) {
        this.eventType = eventType;
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this(eventType, adPlayhead, null);
    }

    public MoatAdEvent(MoatAdEventType eventType) {
        this(eventType, null, null);
    }
}
