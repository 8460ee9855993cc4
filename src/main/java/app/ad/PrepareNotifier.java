/*
 * Runnable that reports preparation of the held VideoPlayer through its callbacks'
 * onMoviePlayerPrepare.
 */
package app.ad;

public class PrepareNotifier implements Runnable {
    public final VideoPlayer player;

    public PrepareNotifier(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
    }

    @Override
    public void run() {
        VideoPlayer.getCallbacks(player).onMoviePlayerPrepare(player);
    }
}
