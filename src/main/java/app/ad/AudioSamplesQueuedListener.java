/*
 * Consumer that receives a TrackReader and, unless the player's state is ERROR, resumes it through
 * MoviePlayerImpl.resumeFrom; PlayerErrorCallback sets ERROR first, so a failed player is not
 * resumed.
 */
package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

import app.ad.error.callback.Consumer;

public class AudioSamplesQueuedListener implements Consumer {
    public final MoviePlayerImpl player;

    public AudioSamplesQueuedListener(MoviePlayerImpl player) {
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
