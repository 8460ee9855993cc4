/*
 * Consumes one sample-group entry of two ints from the buffer without storing either value; the
 * box argument is ignored.
 */
package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;
import app.media.mp4.decoder.Boxes.SampleGroupBox;

public class SampleGroupEntry extends SampleGroupBox.Entry {

    public final SampleBuffer sampleBuffer;

    public SampleGroupEntry(SampleGroupBox sampleGroupBox, SampleBuffer sampleBuffer) {
        this.sampleBuffer = sampleBuffer;
        this.sampleBuffer.readInt();
        this.sampleBuffer.readInt();
    }
}
