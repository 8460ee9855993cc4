/*
 * Builds one sample-delta table entry by reading two ints from the given buffer, the sample count
 * first and then the delta; the box argument is not used.
 */
package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;
import app.media.mp4.decoder.Boxes.SampleDeltaBox;

public class SampleDeltaEntry extends SampleDeltaBox.Entry {
    public final SampleBuffer sampleBuffer;

    public SampleDeltaEntry(SampleDeltaBox sampleDeltaBox, SampleBuffer sampleBuffer) {
        this.sampleBuffer = sampleBuffer;
        this.sampleCount = this.sampleBuffer.readInt();
        this.sampleDelta = this.sampleBuffer.readInt();
    }
}
