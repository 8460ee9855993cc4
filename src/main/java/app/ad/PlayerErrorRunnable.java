package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;

/**
 * Passes the player's buffer state to a listener and reports any failure as a player error.
 */
public class PlayerErrorRunnable implements Runnable {
    public final MoviePlayerImpl player;
    public final Consumer listener;

    public PlayerErrorRunnable(MoviePlayerImpl player, Consumer listener) {
        this.player = player;
        this.listener = listener;
    }

    /**
     * Reads bufferState when the runnable runs; errors as well as exceptions become a player
     * error.
     */
    @Override
    public void run() {
        try {
            this.listener.accept(this.player.bufferState);
        } catch (Throwable t) {
            this.player.reportError(
                    new ErrorInfo(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, t));
        }
    }
}
