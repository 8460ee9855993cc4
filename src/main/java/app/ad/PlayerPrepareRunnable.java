/*
 * Lets the prepared state be posted as a task that hands the player to its callbacks'
 * onMoviePlayerPrepare.
 */
package app.ad;

public class PlayerPrepareRunnable implements Runnable {
    public final MoviePlayerImpl player;

    public PlayerPrepareRunnable(MoviePlayerImpl moviePlayer) {
        this.player = moviePlayer;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerPrepare(this.player);
    }
}
