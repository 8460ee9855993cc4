package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.ad.error.callback.Consumer;

public class VolumeCallback implements Consumer {
    public final boolean audible;
    public final MoviePlayerImpl player;

    public VolumeCallback(MoviePlayerImpl player, boolean audible) {
        this.player = player;
        this.audible = audible;
    }

    @Override
    public void accept(Object obj) {
        TrackReader reader = (TrackReader) obj;
        MoviePlayerImpl player = this.player;
        // Acts only when the value changes and the player is not in ERROR. The reader's
        // soundEnabled flag takes the audible value: true enables the video syncer and false disables
        // it.
        if (player.state != PlayerState.ERROR && reader.soundEnabled != this.audible) {
            reader.soundEnabled = this.audible;
            if (reader.soundEnabled) {
                player.audioRenderer.startPlayback(reader);
            } else {
                player.audioRenderer.stopPlayback(reader);
            }
        }
    }
}
