/*
 * Runs at the front of the poll thread's queue after release. It removes the pending poll, quits
 * the HandlerThread and clears both poll fields, then releases the codec on the thread that did
 * the dequeuing.
 */
package media.codec.wrapper;

import android.os.HandlerThread;

public class SyncReleaseTask implements Runnable {

    public final SyncCodecWrapper wrapper;

    public SyncReleaseTask(SyncCodecWrapper wrapper) {
        super();
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.pollHandler.removeCallbacksAndMessages(null);
        HandlerThread handlerThread = wrapper.handlerThread;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        wrapper.handlerThread = null;
        wrapper.pollHandler = null;
        wrapper.codec.release();
    }
}
