/*
 * Consumer that resumes a MoviePlayerImpl, undoing the two pause states that PauseCallback sets.
 */
package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.ad.error.callback.Consumer;

public class PlayStateCallback implements Consumer {
    public final MoviePlayerImpl player;

    public PlayStateCallback(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(Object reader) {
        TrackReader reader2 = (TrackReader) reader;
        MoviePlayerImpl player = this.player;
        PlayerState state = player.state;
        // STALL_PAUSE returns to STALL without touching the surface; PAUSE moves to
        // VIDEO_PREPARING and asks the playback controller to ensure a surface. Any other state
        // leaves the player unchanged.
        if (state == PlayerState.STALL_PAUSE) {
            player.state = PlayerState.STALL;
        } else if (state == PlayerState.PAUSE) {
            player.state = PlayerState.VIDEO_PREPARING;
            player.playbackController.ensureSurface();
        } else {
            String tag = player.tag;
            String.format("start unexpected state: %s", state);
        }
    }
}
