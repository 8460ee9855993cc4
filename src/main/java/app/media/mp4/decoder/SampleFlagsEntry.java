/*
 * Reads one sample-flags entry as two ints from the buffer and keeps neither value, so the entry
 * stores only the buffer reference.
 */
package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;
import app.media.mp4.decoder.Boxes.SampleFlagsBox;

public class SampleFlagsEntry extends SampleFlagsBox.Entry {

    public final SampleBuffer sampleBuffer;

    public SampleFlagsEntry(SampleFlagsBox sampleFlagsBox, SampleBuffer sampleBuffer) {
        this.sampleBuffer = sampleBuffer;
        this.sampleBuffer.readInt();
        this.sampleBuffer.readInt();
    }
}
