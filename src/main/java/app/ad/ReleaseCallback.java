/*
 * Consumer that rewinds the track reader to zero, releases the player's resources, notifies
 * callbacks, clears the worker handler, then queues a PlaybackRunnable with a
 * PlayerReleaseCallback and calls prepare again.
 */
package app.ad;

import app.media.mp4.decoder.TrackReader;
import app.ad.error.callback.Consumer;

public class ReleaseCallback implements Consumer {
    public final MoviePlayerImpl rootView;

    public ReleaseCallback(MoviePlayerImpl moviePlayer) {
        this.rootView = moviePlayer;
    }

    @Override
    public void accept(Object reader) {
        ((TrackReader) reader).position = 0L;
        rootView.resourceManager.release();
        MoviePlayerImpl player = rootView;
        player.callbacks.willMoviePlayerRelease();
        // Dropping all pending work first keeps stale tasks from running ahead of the release
        // runnable posted next.
        player.workerHandler.removeCallbacksAndMessages(null);
        PlayerReleaseCallback kb = new PlayerReleaseCallback(player);
        player.workerHandler.post(new PlaybackRunnable(player, kb));
        rootView.prepare();
    }
}
