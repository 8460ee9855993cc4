/*
 * Delivers an output format read by SyncCodecWrapper.drainOutputBuffers to the callback on the
 * wrapper's looper, skipping it once the wrapper has left RUNNING.
 */
package media.codec.wrapper;

import android.media.MediaFormat;

public class SyncFormatTask implements Runnable {

    public final SyncCodecWrapper wrapper;
    public final MediaFormat format;

    public SyncFormatTask(SyncCodecWrapper wrapper, MediaFormat format) {
        super();
        this.wrapper = wrapper;
        this.format = format;
    }

    @Override
    public void run() {
        if (wrapper.state != SyncCodecWrapper.SyncState.RUNNING) {
            return;
        }
        wrapper.callback.onOutputFormatChanged(wrapper, format);
    }
}
