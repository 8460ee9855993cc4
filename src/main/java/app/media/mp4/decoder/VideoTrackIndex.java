/*
 * Sample table index entry that holds a single integer index.
 */
package app.media.mp4.decoder;

import app.media.mp4.decoder.Boxes.SampleTableIndex;

public class VideoTrackIndex extends SampleTableIndex.Entry {
    public final int index;

    public VideoTrackIndex(SampleTableIndex sampleTableIndex, int index) {
        this.index = index;
    }
}
