/*
 * Defers one redirect launch on a web ad's request interceptor, so the call can run later through
 * SafeTask.
 */
package app.ad;

import app.ad.error.AdRequest;
import app.ad.error.model.Ad;

import com.five_corp.ad.FiveAdFormat;

/**
 * Holds one redirect beacon's arguments so it can run later as a SafeTask. execute passes them
 * unchanged to launchRedirect.
 */
public class RedirectLaunchTask extends SafeTask {
    public final WebViewAdBridge.RequestInterceptor interceptor;
    public final Ad ad;
    public final FiveAdFormat format;
    public final AdRequest request;
    public final String slotId;
    /**
     * Impression time, sound state and play time are captured at construction, so execute reports
     * the values from when the task was made, not from when it runs.
     */
    public final long impressionTime;
    public final boolean soundEnabled;
    public final int playTime;

    public RedirectLaunchTask(WebViewAdBridge.RequestInterceptor interceptor, Ad ad, FiveAdFormat format, AdRequest request, String slotId, long impressionTime, boolean soundEnabled, int playTime) {
        this.interceptor = interceptor;
        this.ad = ad;
        this.format = format;
        this.request = request;
        this.slotId = slotId;
        this.impressionTime = impressionTime;
        this.soundEnabled = soundEnabled;
        this.playTime = playTime;
    }

    @Override
    public void execute() {
        // The task does nothing else, so all redirect behavior lives in the interceptor.
        interceptor.launchRedirect(ad, format, request, slotId, impressionTime, soundEnabled, playTime);
    }
}
