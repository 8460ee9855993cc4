package app.ad;

import app.ad.error.PlaybackError;
import app.media.mp4.decoder.Mp4Extractor;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

import app.ad.error.callback.Consumer;

public class PlayerErrorCallback implements Consumer {
    public final PlaybackError error;
    public final MoviePlayerImpl player;

    public PlayerErrorCallback(MoviePlayerImpl player, PlaybackError error) {
        this.player = player;
        this.error = error;
    }

    @Override
    public void accept(Object obj) {
        TrackReader trackReader = (TrackReader) obj;
        // ERROR is set first so the load and error listeners ignore later reader events.
        this.player.state = PlayerState.ERROR;
        MoviePlayerImpl.recordTrackError(this.player, trackReader);
        this.player.videoSyncer.release(trackReader);
        this.player.audioRenderer.stop(trackReader);
        ((Mp4Extractor) this.player.extractor).scheduleReset();
        MoviePlayerImpl.getBufferState(this.player).reset();
        this.player.audioQueue.clear();
        this.player.playbackController.pause();
        // After teardown the user callback is posted to the main handler, not called here.
        this.player.mainHandler.post(new ErrorNotifier(this));
    }
}
