/*
 * Forwards one output buffer from the codec to CodecCallback on the AsyncCodecWrapper's looper as
 * an OutputBufferRecord.
 */
package media.codec.wrapper;

import android.media.MediaCodec;

public class OutputPostTask implements Runnable {

    public final AsyncCodecWrapper wrapper;
    public final int index;
    public final MediaCodec.BufferInfo info;

    public OutputPostTask(AsyncCodecWrapper wrapper, int index, MediaCodec.BufferInfo info) {
        super();
        this.wrapper = wrapper;
        this.index = index;
        this.info = info;
    }

    @Override
    public void run() {
        // Drops the buffer once the wrapper is no longer RUNNING, so the callback sees no output
        // after release or an error.
        if (AsyncCodecWrapper.getState(wrapper) != AsyncCodecWrapper.AsyncState.RUNNING) {
            return;
        }
        AsyncCodecWrapper.getCallback(wrapper).onOutputBufferAvailable(wrapper, new OutputBufferRecord(index, info));
    }
}
