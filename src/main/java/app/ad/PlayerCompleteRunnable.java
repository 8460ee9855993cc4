/*
 * Lets playback completion be posted as a task that hands the player to its callbacks'
 * onMoviePlayerComplete.
 */
package app.ad;

public class PlayerCompleteRunnable implements Runnable {
    public final MoviePlayerImpl player;

    public PlayerCompleteRunnable(MoviePlayerImpl moviePlayer) {
        this.player = moviePlayer;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerComplete(this.player);
    }
}
