/*
 * Clock tick handler for MoviePlayerImpl. Given a TrackReader, it tops up the sample queues, then
 * completes, stalls or renders at the tick's time. It acts only while the owner is PLAYING.
 */
package app.ad;

import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;
import media.audio.sink.SampleQueue;

public class ClockUpdateListener implements Consumer {
    public final MoviePlayerImpl owner;
    public final long clockTimeUs;

    public ClockUpdateListener(MoviePlayerImpl moviePlayerImpl, long clockTimeUs) {
        owner = moviePlayerImpl;
        this.clockTimeUs = clockTimeUs;
    }

    @Override
    public void accept(Object state) {
        TrackReader reader = (TrackReader)state;
        if (owner.state != PlayerState.PLAYING) {
            String tag = owner.tag;
            String.format("onClockUpdate unexpected state: %s", owner.state);
            return;
        }
        // The fill target is the owner's lookahead window past the clock: a 2,000,000 µs window at
        // clock 500,000 µs fills to 2,500,000 µs.
        long sampleEndThreshold = MoviePlayerImpl.getDurationUs(owner) + clockTimeUs;
        MoviePlayerImpl.fillQueuesOf(owner, sampleEndThreshold);
        int complete = 0;
        SampleQueue audioQueue = owner.audioQueue;
        if ((audioQueue.ready && audioQueue.endOfStream && clockTimeUs > audioQueue.lastSampleTimeUs) || (owner.videoQueue.isBeforeStart(clockTimeUs))) {
            complete = 1;
        }

        // Completion is checked before stall. A stall happens when either queue cannot cover the
        // clock time; otherwise the position advances and both renderers draw.
        if (complete != 0) {
            owner.enterComplete(reader);
        } else if (!owner.audioQueue.canRenderAt(clockTimeUs) || !owner.videoQueue.isReadyAt(clockTimeUs)) {
            owner.enterStall(reader);
        } else {
            reader.position = clockTimeUs;
            owner.audioRenderer.renderUntil(reader, clockTimeUs);
            owner.videoRenderer.renderFrame(reader, clockTimeUs);
        }
    }
}
