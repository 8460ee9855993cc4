package app.media.mp4.decoder;

import mp4box.SampleTableIndex;

public class VideoTrackIndex extends SampleTableIndex.Entry {
    public final int index;

    public VideoTrackIndex(SampleTableIndex sampleTableIndex, int index) {
        this.index = index;
    }
}
