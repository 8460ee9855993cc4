package app.ad.error.report;

import java.util.List;

/**
 * The timed beacons of one show, in the order they were added. The player's movie time and
 * visibility updates go to every item.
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

    /** The movie has played to ms. */
    public void seek(int ms) {
        for (ShowItem item : items) {
            item.onMovieTime(ms);
        }
    }

    /** At wall time wallMs, this ratio of the ad is visible. */
    public void recordTime(long wallMs, double ratio) {
        for (ShowItem item : items) {
            item.onVisibility(wallMs, ratio);
        }
    }

    /** The movie played to its end at ms. */
    public void recordViewThrough(int ms) {
        seek(ms);
        pause();
    }
}
