package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;
import app.media.mp4.decoder.Boxes.TimeToSampleBox;

public class AudioSampleTableBox extends TimeToSampleBox.Entry {

    public final SampleBuffer sampleBuffer;

    public AudioSampleTableBox(TimeToSampleBox timeToSampleBox, SampleBuffer sampleBuffer) {
        this.sampleBuffer = sampleBuffer;
        this.firstChunk = this.sampleBuffer.readInt();
        this.samplesPerChunk = this.sampleBuffer.readInt();
        this.sampleBuffer.readInt(); // Skip.
    }
}
