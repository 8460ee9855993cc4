package app.ad;

public class PlayerResumeRunnable implements Runnable {
    public final MoviePlayerImpl player;

    public PlayerResumeRunnable(MoviePlayerImpl moviePlayer) {
        this.player = moviePlayer;
    }

    /**
     * Tells the player's callbacks that a stall has ended and playback can go on.
     */
    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerRecoverable(this.player);
    }
}
