package app.ad.error;

/** The advertising id sent with ad requests, and whether the user limits ad tracking. */
public class AdvertisingId {
    public final String id;
    public final boolean limitAdTracking;

    public AdvertisingId(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }
}
