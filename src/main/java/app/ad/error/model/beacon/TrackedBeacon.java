package app.ad.error.model.beacon;

/**
 * A third-party tracking url and the event it is fired on.
 */
public class TrackedBeacon {
    public final TrackEvent event;
    public final String url;

    public TrackedBeacon(TrackEvent event, String url) {
        this.event = event;
        this.url = url;
    }
}
