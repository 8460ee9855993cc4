/*
 * Tears a movie player down when it is handed a track reader. It returns the state to INIT, which
 * the prepare callback requires, then stops the clock, releases the video session, the audio
 * decoder and the surface, resets the extractor and empties both sample queues.
 */
package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.Mp4Extractor;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

/**
 * Resets the player to its initial state with the given reader.
 */
public class PlayerReleaseCallback implements Consumer<TrackReader> {
    public final MoviePlayerImpl player;

    public PlayerReleaseCallback(final MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(final TrackReader reader) {
        try {
            // Set first, so the state is INIT even if a later release step throws and the
            // remaining steps are skipped.
            player.state = PlayerState.INIT;
            player.stopClock(reader);
            player.videoRenderer.releaseSession(reader);
            player.audioRenderer.releaseDecoder(reader);
            ((Mp4Extractor) player.extractor).scheduleReset();
            player.videoQueue.clear();
            player.audioQueue.clear();
            player.playbackController.releaseSurface();
        } catch (final Throwable ex) {
            player.reportError(new ErrorInfo(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, ex));
        }
    }
}
