/*
 * Same check as the audio listener: unless the player's state is ERROR, the received TrackReader
 * is resumed through MoviePlayerImpl.resumeFrom, so a failed player is not restarted.
 */
package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

import app.ad.error.callback.Consumer;

public class VideoSamplesQueuedListener implements Consumer {
    public final MoviePlayerImpl player;

    public VideoSamplesQueuedListener(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(Object obj) {
        TrackReader trackReader = (TrackReader) obj;
        if (this.player.state != PlayerState.ERROR) {
            MoviePlayerImpl.resumeFrom(this.player, trackReader);
        }
    }
}
