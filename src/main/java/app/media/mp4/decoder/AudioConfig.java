/*
 * Holds an audio track's sample rate, channel count and codec-specific bytes, which become the
 * audio MediaFormat's csd-0 buffer.
 */
package app.media.mp4.decoder;

import java.nio.ByteBuffer;

public class AudioConfig {
    public final int sampleRate;
    public final int channelCount;
    public final ByteBuffer codecSpecificData;

    public AudioConfig(int sampleRate, int channelCount, ByteBuffer codecSpecificData) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codecSpecificData = codecSpecificData;
    }
}
