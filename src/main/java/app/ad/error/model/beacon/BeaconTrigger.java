package app.ad.error.model.beacon;

/**
 * When a timed beacon fires: once the clock (movie play time or wall time while visible) reaches
 * thresholdMs with at least minVisibleRatio of the ad on screen. Triggers are compared by identity.
 */
public class BeaconTrigger {
    public final int id;
    public final ClockType clock;
    public final long thresholdMs;
    public final double minVisibleRatio;

    public enum ClockType {
        MOVIE_TIME,
        VISIBLE_TIME
    }

    public BeaconTrigger(int id, ClockType clock, long thresholdMs, double minVisibleRatio) {
        this.id = id;
        this.clock = clock;
        this.thresholdMs = thresholdMs;
        this.minVisibleRatio = minVisibleRatio;
    }
}
