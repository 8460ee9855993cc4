/*
 * Gives the track state a new MediaFormatSampleReader that logs through the player's logger, then
 * seeks the track to 0 so reading starts over with that reader.
 */
package app.media.mp4.decoder;

import app.ad.error.callback.Consumer;

public class MetadataLoadedCallback implements Consumer {

    public final Mp4Extractor player;

    public MetadataLoadedCallback(Mp4Extractor player) {
        this.player = player;
    }

    @Override
    public void accept(Object o) {
        TrackState targetState = (TrackState) o;
        targetState.boxReader = new MediaFormatSampleReader(Mp4Extractor.getLogger(player));
        Mp4Extractor.seekTrackTo(player, targetState, 0);
    }
}
