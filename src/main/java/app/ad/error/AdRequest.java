package app.ad.error;

import com.five_corp.ad.FiveAdFormat;

import java.util.UUID;

/**
 * One request for an ad of a slot. The loader id names the requester (a controller, or a page's
 * ads.js through "ldr").
 */
public class AdRequest {
    public final String loaderId;
    public final String slotId;
    public final FiveAdFormat format;
    public final boolean isTest;
    /** Set once the request has been sent to the ad-check server. */
    public volatile boolean requested = false;

    public AdRequest(String loaderId, String slotId, FiveAdFormat format, boolean isTest) {
        this.loaderId = loaderId;
        this.slotId = slotId;
        this.format = format;
        this.isTest = isTest;
    }

    /** A request of a controller of the app; its loader id is new for each request. */
    public static AdRequest create(String appId, String slotId, FiveAdFormat format, boolean isTest) {
        return new AdRequest(UUID.randomUUID().toString(), slotId, format, isTest);
    }

    /** A request whose requester gave no loader id. */
    public static AdRequest emptyLoader(String loaderId, String slotId, FiveAdFormat format, boolean isTest) {
        return new AdRequest(loaderId, slotId, format, isTest);
    }
}
