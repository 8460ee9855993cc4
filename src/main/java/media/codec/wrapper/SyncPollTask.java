/*
 * Each run of this polling loop feeds at most one input buffer and drains at most one output, then
 * reposts itself 10 ms later.
 */
package media.codec.wrapper;

import android.os.Handler;

public class SyncPollTask implements Runnable {

    public final SyncCodecWrapper wrapper;

    public SyncPollTask(SyncCodecWrapper wrapper) {
        super();
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.feedInputBuffers();
        wrapper.drainOutputBuffers();

        // The loop ends once SyncReleaseTask has cleared pollHandler, because the null check stops
        // the repost.
        Handler pollHandler = wrapper.pollHandler;
        if (pollHandler != null) {
            pollHandler.postDelayed(this, 10L);
        }
    }
}
