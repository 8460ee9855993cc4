/*
 * Carries one dequeued output buffer's index and BufferInfo from the poll thread to the wrapper's
 * looper. There they go to the callback as an OutputBufferRecord, unless the wrapper has left
 * RUNNING.
 */
package media.codec.wrapper;

import android.media.MediaCodec;

public class SyncOutputTask implements Runnable {

    public final SyncCodecWrapper wrapper;
    public final int index;
    public final MediaCodec.BufferInfo info;

    public SyncOutputTask(SyncCodecWrapper wrapper, int index, MediaCodec.BufferInfo info) {
        super();
        this.wrapper = wrapper;
        this.index = index;
        this.info = info;
    }

    @Override
    public void run() {
        if (wrapper.state != SyncCodecWrapper.SyncState.RUNNING) {
            return;
        }
        wrapper.callback.onOutputBufferAvailable(wrapper, new OutputBufferRecord(index, info));
    }
}
