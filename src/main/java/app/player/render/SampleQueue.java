package app.player.render;

import app.media.mp4.decoder.Sample;

import java.util.ArrayDeque;

public class SampleQueue {
    public ArrayDeque<Sample> pendingSamples;
    public ArrayDeque<Sample> readySamples;
    public long lastSyncTimeUs = 0L;
    public long lastKeyTimeUs = 0L;
    public boolean hasKeyFrame = false;
    public long startTimeUs;

    public SampleQueue() {
        pendingSamples = new ArrayDeque<>();
        readySamples = new ArrayDeque<>();
        startTimeUs = 0L;
    }

    public void clear() {
        pendingSamples.clear();
        readySamples.clear();
        lastSyncTimeUs = 0L;
        lastKeyTimeUs = 0L;
        hasKeyFrame = false;
        startTimeUs = 0L;
    }

    public boolean isBeforeStart(long position) {
        return hasKeyFrame && position > startTimeUs;
    }

    public boolean isReadyAt(long position) {
        return hasKeyFrame || startTimeUs >= position;
    }
}
