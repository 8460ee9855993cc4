/*
 * Marks the track state it is given as failed, using the error captured at construction.
 */
package app.media.mp4.decoder;

import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;

public class LoadErrorCallback implements Consumer {

    public final Mp4Extractor player;
    public final ErrorInfo errorInfo;

    public LoadErrorCallback(Mp4Extractor player, ErrorInfo errorInfo) {
        this.player = player;
        this.errorInfo = errorInfo;
    }

    @Override
    public void accept(Object o) {
        TrackState targetState = (TrackState) o;
        Mp4Extractor.markTrackError(player, targetState, errorInfo);
    }
}
