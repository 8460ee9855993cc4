/*
 * Re-offers a declined input buffer after SyncCodecWrapper.deliverInput's 100 ms delay; if the
 * wrapper has left RUNNING, nothing is offered and no further retry is scheduled.
 */
package media.codec.wrapper;

public class SyncInputRetryTask implements Runnable {

    public final SyncCodecWrapper wrapper;
    public final IndexedBuffer buffer;

    public SyncInputRetryTask(SyncCodecWrapper wrapper, IndexedBuffer buffer) {
        super();
        this.wrapper = wrapper;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        if (wrapper.state != SyncCodecWrapper.SyncState.RUNNING) {
            return;
        }
        SyncCodecWrapper.deliverInput(wrapper, buffer);
    }
}
