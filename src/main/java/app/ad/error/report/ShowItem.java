package app.ad.error.report;

import app.ad.Logger;
import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.AdItem;
import app.ad.error.model.beacon.BeaconTrigger;

/**
 * One timed beacon of a show. It tells its listener once, when the trigger is reached: for movie
 * time, once the movie reaches the threshold while enough of the ad is visible; for visible time,
 * once the ad has stayed visible enough for the threshold without a break.
 */
public class ShowItem {
    public final Logger logger;
    public final BeaconTrigger trigger;
    public final TimeEventListener listener;
    public final AdItem key;
    public boolean fired = false;
    /** Last visible ratio reported; nothing fires before the first. */
    public double visibleRatio = -1.0;
    /** Movie time at which the current visible span began, or -1 outside a span. */
    public long spanStartMs = -1;

    public ShowItem(Logger logger, BeaconTrigger trigger, TimeEventListener listener, AdItem key) {
        this.logger = logger;
        this.trigger = trigger;
        this.listener = listener;
        this.key = key;
    }

    public void update(long movieMs, double ratio) {
        if (fired || trigger == null) {
            return;
        }
        visibleRatio = ratio;
        if (ratio < trigger.minVisibleRatio) {
            spanStartMs = -1;
            return;
        }
        if (trigger.clock == BeaconTrigger.ClockType.MOVIE_TIME) {
            if (movieMs >= trigger.thresholdMs) {
                fire(movieMs);
            }
            return;
        }
        if (spanStartMs < 0 || movieMs < spanStartMs) {
            spanStartMs = movieMs;
        }
        if (movieMs - spanStartMs >= trigger.thresholdMs) {
            fire(movieMs);
        }
    }

    /** Ends the current visible span; the next update starts a new one. */
    public void pause() {
        spanStartMs = -1;
    }

    private void fire(long movieMs) {
        fired = true;
        try {
            listener.onTimeEvent(movieMs, trigger);
        } catch (Throwable e) {
            logger.error(e);
        }
    }
}
