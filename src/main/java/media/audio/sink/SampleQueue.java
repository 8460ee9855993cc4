package media.audio.sink;

import app.media.mp4.decoder.Sample;

import java.util.ArrayDeque;

/**
 * Holds the audio samples of a track: the ones waiting to be queued to the decoder
 * and the ones already queued to it.
 */
public class SampleQueue {

    /**
     * Samples not yet given to the codec; the decoder takes them from the front.
     */
    public final ArrayDeque<Sample> pendingSamples = new ArrayDeque<>();

    /**
     * Samples already given to the codec; prepareDecoder() moves back those not before the reader
     * position.
     */
    public final ArrayDeque<Sample> decodedSamples = new ArrayDeque<>();

    /**
     * The switch flagging the current input stream is ready or not.
     */
    public boolean ready = true;

    /**
     * The flag marking the end of stream condition of this {@link SampleQueue}.
     */
    public boolean endOfStream = false;

    /**
     * The time stamp compared against the requested one in {@link #canRenderAt(long)}.
     */
    public long lastSampleTimeUs = 0L;

    /**
     * Clears all the samples queues.
     */
    public void clear(){

        this.pendingSamples.clear();
        this.decodedSamples.clear();
        this.endOfStream = false;
        this.lastSampleTimeUs = 0L;
    }

    /**
     * True when the queue is not ready, at end of stream, or has data up to timeUs. E.g.
     * lastSampleTimeUs 40000 gives true for 40000 and false for 40001.
     */
    public boolean canRenderAt(long timeUs){

        return !ready || endOfStream || lastSampleTimeUs >= timeUs;
    }

}
