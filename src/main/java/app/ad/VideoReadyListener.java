/*
 * Advances the movie player when the video track reader signals readiness, acting in one of two
 * states. During first-frame rendering it ends the render session, pauses the player and posts
 * preparation to the main thread. During video preparation it hands over to audio preparation.
 */
package app.ad;

import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import app.ad.error.ui.PlayerHelper;

/**
 * Callback for when the video player is ready.
 */
public class VideoReadyListener implements Consumer {
    public final MoviePlayerImpl player;

    public VideoReadyListener(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(Object o) {
        TrackReader videoReader = (TrackReader)o;

        if (player.state == PlayerState.FIRST_FRAME_RENDERING) {
            player.videoRenderer.stopSession(videoReader);

            player.state = PlayerState.PAUSE;
            PlayerHelper manager = player.resourceManager;
            manager.stop();
            manager.pause();
            player.mainHandler.post(new PlayerPrepareRunnable(player));
        } else if (player.state == PlayerState.VIDEO_PREPARING) {
            player.state = PlayerState.AUDIO_PREPARING;
            // AudioReadyListener acts only in this AUDIO_PREPARING state.
            player.audioRenderer.resumePlayback(videoReader);
        } else {
            final String tag = player.tag;
            String.format("onVideoPlayerReady unexpected state: %s", player.state);
        }
    }
}
