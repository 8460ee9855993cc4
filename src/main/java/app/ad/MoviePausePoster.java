/*
 * Posted by VideoPlayer.pause() to deliver onMoviePlayerPause to the player's callbacks on the
 * handler's thread.
 */
package app.ad;

public class MoviePausePoster implements Runnable {
    public final VideoPlayer player;

    public MoviePausePoster(final VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        VideoPlayer.getCallbacks(player).onMoviePlayerPause(this.player);
    }
}
