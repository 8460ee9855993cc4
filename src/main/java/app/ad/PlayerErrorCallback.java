/*
 * Puts the player into ERROR and tears down its playback pipeline for a TrackReader, then posts
 * ErrorNotifier to the main handler so that retry and error callbacks happen there.
 */
package app.ad;

import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.Mp4Extractor;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

import app.ad.error.callback.Consumer;

public class PlayerErrorCallback implements Consumer {
    public final ErrorInfo error;
    public final MoviePlayerImpl player;

    public PlayerErrorCallback(MoviePlayerImpl player, ErrorInfo error) {
        this.player = player;
        this.error = error;
    }

    @Override
    public void accept(Object obj) {
        TrackReader trackReader = (TrackReader) obj;
        // ERROR is set first so the samples-queued listeners stop resuming the player while
        // teardown runs.
        this.player.state = PlayerState.ERROR;
        MoviePlayerImpl.stopClockOf(this.player, trackReader);
        this.player.videoRenderer.releaseSession(trackReader);
        this.player.audioRenderer.releaseDecoder(trackReader);
        ((Mp4Extractor) this.player.extractor).scheduleReset();
        MoviePlayerImpl.getBufferState(this.player).reset();
        this.player.audioQueue.clear();
        // The texture host has no pause: its surface is let go, as PlayerReleaseCallback does.
        this.player.playbackController.releaseSurface();
        this.player.mainHandler.post(new ErrorNotifier(this));
    }
}
