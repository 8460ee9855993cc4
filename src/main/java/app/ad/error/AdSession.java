package app.ad.error;

import app.ad.model.AdSlot;

/** A request with the media config and the snapshot taken together for it. */
public class AdSession {
    public final AdRequest request;
    public final AdSlot mediaConfig;
    public final AdSnapshot snapshot;

    public AdSession(AdRequest request, AdSlot mediaConfig, AdSnapshot snapshot) {
        this.request = request;
        this.mediaConfig = mediaConfig;
        this.snapshot = snapshot;
    }
}
