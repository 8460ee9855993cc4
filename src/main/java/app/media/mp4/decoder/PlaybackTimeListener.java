/*
 * Turns TimeAnimator ticks into timestamps passed to the player's scheduleClock. It starts at the
 * clock's start time and adds each tick's delta after the first.
 */
package app.media.mp4.decoder;

import app.ad.MoviePlayerImpl;

import android.animation.TimeAnimator;

public class PlaybackTimeListener implements TimeAnimator.TimeListener {
    public final PlaybackClock clock;
    public final PlaybackClock.ClockCallback callback;

    public PlaybackTimeListener(PlaybackClock clock, PlaybackClock.ClockCallback callback) {
        this.clock = clock;
        this.callback = callback;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animator, long totalTime, long deltaTime) {
        if (clock.running) return;

        // The first handled tick sends the start time as it is, with no delta added.
        if (clock.firstTick) {
            clock.firstTick = false;
            ((MoviePlayerImpl) callback).scheduleClock(clock.startTime);
        } else {
            // deltaTime is in milliseconds, the clock counts microseconds
            clock.elapsedTime += deltaTime * 1000L;
            // For example, a start of 2000000 and two later 16 ms ticks give 2000000 plus 32000.
            final long simulatedMediaTs = clock.startTime + clock.elapsedTime;
            ((MoviePlayerImpl) callback).scheduleClock(simulatedMediaTs);
        }
    }
}
