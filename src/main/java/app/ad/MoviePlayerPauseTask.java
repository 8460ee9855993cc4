/*
 * When run, reports a pause to the player's callbacks on whichever thread runs it.
 */
package app.ad;

public class MoviePlayerPauseTask implements Runnable {
    public final MoviePlayerImpl player;

    public MoviePlayerPauseTask(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerPause(this.player);
    }
}
