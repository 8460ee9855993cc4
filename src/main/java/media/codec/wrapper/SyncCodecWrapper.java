/*
 * Drives a MediaCodec by polling, behind the CodecWrapper interface. After configure starts the
 * codec, it launches a HandlerThread whose SyncPollTask calls feedInputBuffers and
 * drainOutputBuffers every 10 ms. Each pass dequeues at most one input and one output buffer and
 * posts Sync*Task objects to the caller's looper, where the callback runs if state is still
 * RUNNING. state is volatile because both threads read it.
 */
package media.codec.wrapper;

import app.ad.error.ErrorInfo;
import app.ad.error.AdErrorCode;
import app.media.mp4.decoder.Sample;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

public class SyncCodecWrapper implements CodecWrapper {

    /**
     * Class name plus this object's identity hash, giving each wrapper's poll thread its own
     * label.
     */
    public final String threadName = SyncCodecWrapper.class.getName() + System.identityHashCode(this);

    public final MediaCodec codec;
    public final CodecWrapper.CodecCallback callback;  // onError may be called from the poll thread.
    public final Handler handler; // handler to post callback.
    // handlers to poll media codec.
    public HandlerThread handlerThread;
    public Handler pollHandler;

    public volatile SyncState state;

    enum SyncState {
        INIT,
        RUNNING,
        RELEASED,
        ERROR,
    }

    /**
     * Unlike the async version, the retry is posted only while RUNNING, so a declined buffer is
     * offered every 100 ms until taken or the state changes.
     */
    public static void deliverInput(SyncCodecWrapper wrapper, IndexedBuffer buffer) {
        boolean consumed = wrapper.callback.onInputBufferReady(wrapper, buffer);
        if (!consumed) {
            if (wrapper.state == SyncState.RUNNING) {
                wrapper.handler.postDelayed(new SyncInputRetryTask(wrapper, buffer), 100L);
            }
        }
    }

    public SyncCodecWrapper(MediaCodec codec, CodecWrapper.CodecCallback callback, Looper looper) {
        super();
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(looper);
        this.state = SyncState.INIT;
    }

    /**
     * Runs on the poll thread with a zero timeout, so it never blocks, and a negative index means
     * no input buffer is free. At one buffer per 10 ms pass, it takes at most about 100 per
     * second.
     */
    public final void feedInputBuffers() {
        int index;
        try {
            index = codec.dequeueInputBuffer(0L);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_INPUT_BUFFER, null, e));
            return;
        }
        if (index < 0) {
            return;
        }

        ByteBuffer buffer = null;
        // Looked up only while RUNNING; otherwise buffer stays null and nothing is posted.
        if (state == SyncState.RUNNING) {
            try {
                buffer = codec.getInputBuffers()[index];
            } catch (Exception e) {
                fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_INPUT_BUFFER, null, e));
            }
        }
        if (buffer == null) {
            return;
        }

        handler.post(new SyncInputTask(SyncCodecWrapper.this, index, buffer));
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (state != SyncState.RUNNING) {
            return null;
        }
        try {
            return codec.getOutputBuffers()[index];
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_BUFFER, null, e));
            return null;
        }
    }

    /**
     * synchronized because both the poll thread and the looper thread can fail; onError runs on
     * whichever thread failed first, and later failures are ignored.
     */
    public synchronized void fail(ErrorInfo playbackError) {
        if (state == SyncState.ERROR) {
            return;
        }
        state = SyncState.ERROR;
        callback.onError(this, playbackError);
    }

    @Override
    public void queueInputBuffer(IndexedBuffer indexedBuffer, Sample sampleRecord, int size) {
        if (state != SyncState.RUNNING) {
            return;
        }
        try {
            codec.queueInputBuffer(indexedBuffer.index, 0, size, sampleRecord.timeUs, sampleRecord.flags);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_QUEUE_INPUT_BUFFER, null, e));
        }
    }

    @Override
    public void releaseOutputBuffer(OutputBufferRecord outputBufferRecord, boolean render) {
        if (state != SyncState.RUNNING) {
            return;
        }
        try {
            codec.releaseOutputBuffer(outputBufferRecord.index, render);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_RELEASE_OUTPUT_BUFFER, null, e));
        }
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        if (state != SyncState.INIT) {
            return;
        }

        try {
            codec.configure(format, surface, null, 0);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_CONFIGURE_FAILED, null, e));
            return;
        }

        // directly start.

        try {
            codec.start();
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_START_FAILED, null, e));
            return;
        }
        // Set before the poll thread starts, so the first poll, 10 ms later, sees RUNNING.
        state = SyncState.RUNNING;

        handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        pollHandler = new Handler(handlerThread.getLooper());
        SyncPollTask pollTask = new SyncPollTask(SyncCodecWrapper.this);
        pollHandler.postDelayed(pollTask, 10L);
    }

    public final void drainOutputBuffers() {
        // A fresh BufferInfo per pass is needed because the posted SyncOutputTask keeps a
        // reference, and a reused one could be overwritten by the next dequeue before delivery.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        try {
            index = codec.dequeueOutputBuffer(info, 0L);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_DEQUEUE_OUTPUT_BUFFER, null, e));
            return;
        }

        if (index >= 0) {
            handler.post(new SyncOutputTask(SyncCodecWrapper.this, index, info));
            return;
        }

        // Other negative results, such as no output ready yet, are ignored until the next poll.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format;
            try {
                format = codec.getOutputFormat();
            } catch (Exception e) {
                fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_SYNC_MEDIA_CODEC_GET_OUTPUT_FORMAT, null, e));
                return;
            }
            handler.post(new SyncFormatTask(SyncCodecWrapper.this, format));
        }
    }

    @Override
    public void release() {
        if (this.state == SyncState.RELEASED) {
            return;
        }
        this.state = SyncState.RELEASED;

        // Drops queued input, output and format deliveries on the looper; tasks already running
        // also see RELEASED.
        handler.removeCallbacksAndMessages(null);

        // While polling runs, the codec is released from the poll thread itself, so release never
        // overlaps a dequeue there.
        if (pollHandler == null) {
            // the poll thread was never started.
            this.codec.release();
            return;
        }
        // post release task at front of task-queue, so that it can be run as soon as possible.
        pollHandler.postAtFrontOfQueue(new SyncReleaseTask(SyncCodecWrapper.this));
    }
}
