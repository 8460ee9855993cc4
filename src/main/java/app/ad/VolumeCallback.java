package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.ad.error.callback.Consumer;

public class VolumeCallback implements Consumer {
    public final boolean muted;
    public final MoviePlayerImpl playerState;

    public VolumeCallback(MoviePlayerImpl player, boolean z) {
        this.playerState = player;
        this.muted = z;
    }

    @Override
    public void accept(Object obj) {
        TrackReader reader = (TrackReader) obj;
        MoviePlayerImpl player = this.playerState;
        // Acts only when the value changes and the player is not in ERROR. The reader's
        // soundEnabled flag takes the muted value: true enables the video syncer and false disables
        // it.
        if (player.state != PlayerState.ERROR && reader.soundEnabled != this.muted) {
            reader.soundEnabled = this.muted;
            if (reader.soundEnabled) {
                player.audioRenderer.startPlayback(reader);
            } else {
                player.audioRenderer.stopPlayback(reader);
            }
        }
    }
}
