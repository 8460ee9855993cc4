package app.ad.error.report;

import java.util.List;

/**
 * The timed beacons of one show, in the order they were added. The player's time and visibility
 * updates go to every item.
 */
public class ShowQueue {
    public final List<ShowItem> items;

    public ShowQueue(List<ShowItem> items) {
        this.items = items;
    }

    /** Playback stopped: every visible span ends. */
    public void pause() {
        for (ShowItem item : items) {
            item.pause();
        }
    }

    /** The movie reached ms; each item keeps its last visible ratio. */
    public void seek(int ms) {
        for (ShowItem item : items) {
            item.update(ms, item.visibleRatio);
        }
    }

    /** The movie is at ms with this ratio of the ad visible. */
    public void recordTime(long ms, double ratio) {
        for (ShowItem item : items) {
            item.update(ms, ratio);
        }
    }

    /** The movie played to its end at ms. */
    public void recordViewThrough(int ms) {
        seek(ms);
        pause();
    }
}
