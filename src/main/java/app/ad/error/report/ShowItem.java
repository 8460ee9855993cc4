package app.ad.error.report;

import app.ad.Logger;
import app.ad.error.beacon.timing.TimeEventListener;
import app.ad.error.model.AdItem;
import app.ad.error.model.beacon.BeaconTrigger;

/**
 * One timed beacon of a show. It tells its listener once, when the trigger is reached: for movie
 * time, once the movie reaches the threshold while enough of the ad is visible; for visible time,
 * once enough of the ad has stayed visible for the threshold (wall time) without a break. The
 * listener gets the movie position of that moment.
 */
public class ShowItem {
    public final Logger logger;
    public final BeaconTrigger trigger;
    public final TimeEventListener listener;
    public boolean fired = false;
    /** Last visible ratio reported; nothing fires before the first. */
    public double visibleRatio = -1.0;
    public long movieMs = 0;
    /** Wall time at which the current visible span began, or -1 outside a span. */
    public long spanStartMs = -1;

    public ShowItem(Logger logger, BeaconTrigger trigger, TimeEventListener listener, AdItem key) {
        this.logger = logger;
        this.trigger = trigger;
        this.listener = listener;
    }

    /** The movie has played to ms. */
    public void onMovieTime(long ms) {
        movieMs = ms;
        if (fired || trigger == null || trigger.clock != BeaconTrigger.ClockType.MOVIE_TIME) {
            return;
        }
        if (visibleRatio >= trigger.minVisibleRatio && ms >= trigger.thresholdMs) {
            fire();
        }
    }

    /** At wall time wallMs, this ratio of the ad is visible. */
    public void onVisibility(long wallMs, double ratio) {
        visibleRatio = ratio;
        if (fired || trigger == null) {
            return;
        }
        if (ratio < trigger.minVisibleRatio) {
            spanStartMs = -1;
            return;
        }
        if (trigger.clock == BeaconTrigger.ClockType.MOVIE_TIME) {
            if (movieMs >= trigger.thresholdMs) {
                fire();
            }
            return;
        }
        if (spanStartMs < 0) {
            spanStartMs = wallMs;
        }
        if (wallMs - spanStartMs >= trigger.thresholdMs) {
            fire();
        }
    }

    /** Ends the current visible span; the next visible update starts a new one. */
    public void pause() {
        spanStartMs = -1;
    }

    private void fire() {
        fired = true;
        try {
            listener.onTimeEvent(movieMs, trigger);
        } catch (Throwable e) {
            logger.error(e);
        }
    }
}
