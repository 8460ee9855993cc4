/*
 * Re-offers an input buffer the callback declined, after the 100 ms delay set in
 * AsyncCodecWrapper.deliverInput; once the wrapper leaves RUNNING the retry chain stops.
 */
package media.codec.wrapper;

public class InputRetryTask implements Runnable {

    public final AsyncCodecWrapper wrapper;
    public final IndexedBuffer buffer;

    public InputRetryTask(AsyncCodecWrapper wrapper, IndexedBuffer buffer) {
        super();
        this.wrapper = wrapper;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        if (AsyncCodecWrapper.getState(wrapper) != AsyncCodecWrapper.AsyncState.RUNNING) {
            return;
        }
        AsyncCodecWrapper.deliverInput(wrapper, buffer);
    }
}
