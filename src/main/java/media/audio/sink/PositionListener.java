package media.audio.sink;

import android.media.AudioTrack;

/**
 * A simple class implementing all {@link AudioTrack.OnPlaybackPositionUpdateListener} methods as no-op.
 */
public final class PositionListener implements AudioTrack.OnPlaybackPositionUpdateListener{

    /**
     * Unused.
     */
    @Override
    public void onMarkerReached(AudioTrack track) {

    }

    /**
     * Unused.
     */
    @Override
    public void onPeriodicNotification(AudioTrack track) {

    }

}
