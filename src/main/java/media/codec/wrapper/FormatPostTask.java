/*
 * Forwards a new output format from AsyncCodecWrapper to the callback on the wrapper's looper, but
 * only while the wrapper is still RUNNING.
 */
package media.codec.wrapper;

import android.media.MediaFormat;

public class FormatPostTask implements Runnable {

    public final AsyncCodecWrapper wrapper;
    public final MediaFormat format;

    public FormatPostTask(AsyncCodecWrapper wrapper, MediaFormat format) {
        super();
        this.wrapper = wrapper;
        this.format = format;
    }

    @Override
    public void run() {
        if (AsyncCodecWrapper.getState(wrapper) != AsyncCodecWrapper.AsyncState.RUNNING) {
            return;
        }
        AsyncCodecWrapper.getCallback(wrapper).onOutputFormatChanged(wrapper, format);
    }
}
