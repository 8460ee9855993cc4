/*
 * Reads one sample-to-chunk entry of three ints from the buffer: the first chunk index, then the
 * samples per chunk, then a third value that is read only to step past it.
 */
package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;
import app.media.mp4.decoder.Boxes.SampleToChunkBox;

public class SampleToChunkEntry extends SampleToChunkBox.Entry {

    public final SampleBuffer sampleBuffer;

    public SampleToChunkEntry(SampleToChunkBox sampleToChunkBox, SampleBuffer sampleBuffer) {
        this.sampleBuffer = sampleBuffer;
        this.firstChunk = this.sampleBuffer.readInt();
        this.samplesPerChunk = this.sampleBuffer.readInt();
        this.sampleBuffer.readInt(); // Skip.
    }
}
