/*
 * Lets a playback stall be posted as a task that hands the player to its callbacks'
 * onMoviePlayerStall.
 */
package app.ad;

public class PlayerStallRunnable implements Runnable {
    public final MoviePlayerImpl player;

    public PlayerStallRunnable(MoviePlayerImpl moviePlayer) {
        this.player = moviePlayer;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerStall(this.player);
    }
}
