/*
 * Consumer that pauses a MoviePlayerImpl on the given track reader, choosing its steps from the
 * player's current state.
 */
package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.ad.error.callback.Consumer;
import app.ad.error.ui.PlayerHelper;

public class PauseCallback implements Consumer {

    public final MoviePlayerImpl player;

    public PauseCallback(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(Object reader) {
        TrackReader reader2 = (TrackReader) reader;
        // Ordinals 4 to 6 get a full pause: post a stall, set PAUSE, stop the reader's clock,
        // pause and reset the resource manager, stop the video session and pause audio. Ordinal 8
        // only moves to STALL_PAUSE, which PlayStateCallback turns back into STALL. Other states
        // ignore the pause.
        switch (this.player.state.ordinal()) {
            case 4:
            case 5:
            case 6:
                MoviePlayerImpl.postStall(this.player);
                this.player.state = PlayerState.PAUSE;
                MoviePlayerImpl.stopClockOf(this.player, reader2);
                PlayerHelper rm = this.player.resourceManager;
                rm.pause();
                rm.reset();
                this.player.videoRenderer.stopSession(reader2);
                this.player.audioRenderer.pausePlayback(reader2);
                return;
            case 8:
                MoviePlayerImpl.postStall(this.player);
                this.player.state = PlayerState.STALL_PAUSE;
                return;
            default:
                return;
        }
    }
}
