package app.ad.error;

import app.ad.model.MediaConfig;

/** A request with the media config and the snapshot taken together for it. */
public class AdSession {
    public final AdRequest request;
    public final MediaConfig mediaConfig;
    public final AdSnapshot snapshot;

    public AdSession(AdRequest request, MediaConfig mediaConfig, AdSnapshot snapshot) {
        this.request = request;
        this.mediaConfig = mediaConfig;
        this.snapshot = snapshot;
    }
}
