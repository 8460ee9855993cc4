package media.codec.wrapper;

import app.ad.error.ErrorInfo;

/**
 * Carries a codec error from the codec's callback thread to the wrapper's handler, so the client
 * hears of it on its own looper like the other callbacks.
 */
public class ErrorPostTask implements Runnable {

    public final AsyncCodecWrapper wrapper;
    public final ErrorInfo error;

    public ErrorPostTask(AsyncCodecWrapper wrapper, ErrorInfo error) {
        super();
        this.wrapper = wrapper;
        this.error = error;
    }

    @Override
    public void run() {
        // Goes through fail, so only the first error reaches the callback.
        AsyncCodecWrapper.reportError(wrapper, error);
    }
}
