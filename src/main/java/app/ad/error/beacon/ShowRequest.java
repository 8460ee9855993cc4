package app.ad.error.beacon;

import app.ad.error.AdContent;
import app.ad.error.AdRequest;
import app.ad.error.model.beacon.BeaconTrigger;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.report.ShowMode;

import java.util.Map;

/**
 * One beacon about a shown ad: what happened, when in the movie, with which sound and visibility.
 * The URL builder turns it into the beacon or click URL.
 */
public class ShowRequest {
    public final AdContent content;
    public final AdRequest request;
    public final BeaconType type;
    public final ShowMode mode;
    public final boolean soundEnabled;
    /** Movie position in ms. */
    public final long playTime;
    /** Largest visible ratio seen so far, or -1 when unknown. */
    public final double viewability;
    /** Extra query values, or null. */
    public Map<String, String> params = null;
    /** The time trigger that fired this beacon, or null. */
    public BeaconTrigger target = null;
    /** A click that closes the ad once its redirect has started. */
    public boolean closeAfterRedirect = true;
    /** Set once the click beacon has been sent by its redirect. */
    public boolean tracked = false;
    public boolean retryOnFailure = true;
    public boolean persistOnFailure = true;

    public ShowRequest(AdContent content, AdRequest request, BeaconType type, ShowMode mode, boolean soundEnabled,
            long playTime, double viewability) {
        this.content = content;
        this.request = request;
        this.type = type;
        this.mode = mode;
        this.soundEnabled = soundEnabled;
        this.playTime = playTime;
        this.viewability = viewability;
    }
}
