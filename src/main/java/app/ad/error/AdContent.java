package app.ad.error;

import app.ad.error.model.Ad;

import com.five_corp.ad.FiveAdFormat;

/**
 * One loaded ad, shown for one request. It stays active until it is disposed; WeakAdRegistry
 * counts the active ones.
 */
public class AdContent {
    public final Ad ad;
    public final FiveAdFormat format;
    /** Impression time in ms, 0 until the ad is shown. */
    public volatile long impressionTime = 0;
    private volatile boolean active = true;

    public AdContent(Ad ad, FiveAdFormat format) {
        this.ad = ad;
        this.format = format;
    }

    public void setTimestamp(long time) {
        this.impressionTime = time;
    }

    public void dispose() {
        this.active = false;
    }

    public boolean isActive() {
        return active;
    }
}
