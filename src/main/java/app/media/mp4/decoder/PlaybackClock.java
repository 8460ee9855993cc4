/*
 * Plain state read and updated by PlaybackTimeListener: a start time, elapsed microseconds, a
 * first-tick flag and a running flag, which stop clears.
 */
package app.media.mp4.decoder;

import android.animation.TimeAnimator;

public class PlaybackClock {
    public boolean running = false;
    public TimeAnimator animator = null;
    public long startTime = 0;
    public long elapsedTime = 0;
    public boolean firstTick = true;

    public void stop() {
        running = false;
    }

    public interface ClockCallback {
    }
}
