/*
 * Holds one track's demuxed samples. pendingSamples wait for a decoder input buffer, while
 * readySamples have been submitted and are kept so a new decoder can replay them; clear resets
 * both queues and every time marker.
 */
package app.player.render;

import app.media.mp4.decoder.Sample;

import java.util.ArrayDeque;

public class SampleQueue {
    public ArrayDeque<Sample> pendingSamples;
    public ArrayDeque<Sample> readySamples;
    /**
     * Holds the lastKeyTimeUs value renderFrame last trimmed up to, so each new key frame triggers
     * a single trim.
     */
    public long lastSyncTimeUs = 0L;
    public long lastKeyTimeUs = 0L;
    public boolean endOfStream = false;
    public long lastSampleTimeUs;

    public SampleQueue() {
        pendingSamples = new ArrayDeque<>();
        readySamples = new ArrayDeque<>();
        lastSampleTimeUs = 0L;
    }

    public void clear() {
        pendingSamples.clear();
        readySamples.clear();
        lastSyncTimeUs = 0L;
        lastKeyTimeUs = 0L;
        endOfStream = false;
        lastSampleTimeUs = 0L;
    }

    public boolean isBeforeStart(long position) {
        // True only after end of stream, once position passes the final sample time; renderFrame
        // then releases the session.
        return endOfStream && position > lastSampleTimeUs;
    }

    public boolean isReadyAt(long position) {
        // Example: lastSampleTimeUs 5000 makes position 4000 ready and 6000 not, unless
        // endOfStream is set.
        return endOfStream || lastSampleTimeUs >= position;
    }
}
