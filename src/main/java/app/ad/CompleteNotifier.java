/*
 * Runnable that reports playback completion for the held VideoPlayer through its callbacks'
 * onMoviePlayerComplete.
 */
package app.ad;

public class CompleteNotifier implements Runnable {
    public final VideoPlayer player;

    public CompleteNotifier(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
    }

    @Override
    public void run() {
        VideoPlayer.getCallbacks(player).onMoviePlayerComplete(player);
    }
}
