/*
 * Runs the prepare step of a movie player when it is handed a track reader. From the INIT state it
 * moves the player to WAITING_METADATA, resets the MP4 extractor with a fresh track state and a
 * handler on the extractor's own looper, and then starts decoding.
 */
package app.ad;

import android.os.Handler;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.Mp4Extractor;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.media.mp4.decoder.TrackState;

public class PlayerPrepareCallback implements Consumer<TrackReader> {
    public final MoviePlayerImpl player;

    public PlayerPrepareCallback(final MoviePlayerImpl moviePlayer) {
        this.player = moviePlayer;
    }

    @Override
    public void accept(final TrackReader reader) {
        // A call made in any other state does nothing.
        if (this.player.state != PlayerState.INIT) {
            String.format("prepare unexpected state: %s", this.player.state.toString());
            return;
        }
        // Set before the extractor work, so the state stays WAITING_METADATA even if that work
        // throws.
        this.player.state = PlayerState.WAITING_METADATA;

        try {
            final Mp4Extractor extractor = (Mp4Extractor) this.player.extractor;
            extractor.scheduleReset();
            extractor.state = new TrackState();
            extractor.handler = new Handler(extractor.looper);
            ((Mp4Extractor) this.player.extractor).startDecoding();
        } catch (final Throwable ex) {
            // Any throwable from the reset, handler creation or decoding start is reported to the
            // player as a prepare failure instead of propagating.
            this.player.reportError(new ErrorInfo(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, ex));
        }
    }
}
