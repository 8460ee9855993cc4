/*
 * Carries an output buffer index with the BufferInfo reported for it; releaseOutputBuffer hands
 * that index back to the codec.
 */
package media.codec.wrapper;

import android.media.MediaCodec;

public class OutputBufferRecord {

    public final int index;
    public final MediaCodec.BufferInfo info;

    public OutputBufferRecord(int index, MediaCodec.BufferInfo info) {
        this.index = index;
        this.info = info;
    }
}
