/*
 * Moves the movie player from audio preparation into playback once the audio track reader is
 * ready. It acts only when the state is AUDIO_PREPARING, which VideoReadyListener sets before
 * resuming the audio renderer; in any other state the player is left unchanged.
 */
package app.ad;

import android.animation.TimeAnimator;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.PlaybackClock;
import app.media.mp4.decoder.PlaybackTimeListener;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

/**
 * Callback for onAudioPlayerReady
 */
public class AudioReadyListener implements Consumer {
    public final MoviePlayerImpl player;

    public AudioReadyListener(MoviePlayerImpl player) {
        this.player = player;
    }

    @Override
    public void accept(Object o) {
        // The argument must be a TrackReader; anything else fails with a ClassCastException.
        TrackReader audioReader = (TrackReader)o;

        if (player.state == PlayerState.AUDIO_PREPARING) {
            player.state = PlayerState.PLAYING;

            // start the clock that drives playback from the reader's presentation time
            PlaybackClock playbackClock = audioReader.clock;
            // The clock restarts from the reader's current position with zero elapsed time before
            // its animator begins ticking.
            playbackClock.startTime = audioReader.position;
            playbackClock.elapsedTime = 0L;
            playbackClock.running = false;
            playbackClock.animator = new TimeAnimator();
            playbackClock.animator.setTimeListener(new PlaybackTimeListener(playbackClock, player));
            playbackClock.animator.start();

            player.resourceManager.start();
        } else {
            final String tag = player.tag;
            String.format("onAudioPlayerReady unexpected state: %s", player.state);
        }
    }
}
