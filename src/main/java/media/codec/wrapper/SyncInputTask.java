/*
 * Carries one input buffer dequeued on the poll thread to the wrapper's looper. There it is
 * wrapped in an IndexedBuffer and offered to the callback, unless the wrapper has left RUNNING.
 */
package media.codec.wrapper;

import java.nio.ByteBuffer;

public class SyncInputTask implements Runnable {

    public final SyncCodecWrapper wrapper;
    public final int index;
    public final ByteBuffer buffer;

    public SyncInputTask(SyncCodecWrapper wrapper, int index, ByteBuffer buffer) {
        super();
        this.wrapper = wrapper;
        this.index = index;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        if (wrapper.state != SyncCodecWrapper.SyncState.RUNNING) {
            return;
        }
        SyncCodecWrapper.deliverInput(wrapper, new IndexedBuffer(index, buffer));
    }
}
