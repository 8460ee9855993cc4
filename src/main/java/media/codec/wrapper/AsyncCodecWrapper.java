/*
 * Adapts a MediaCodec running in callback mode to the CodecWrapper interface. Each of the codec's
 * callbacks wraps its arguments in a small Runnable and posts it to a Handler on the caller's
 * looper. Those tasks use the static accessors here, so CodecCallback is invoked on that looper,
 * and only while state is RUNNING. State moves from INIT to RUNNING in configure, to ERROR on the
 * first fail, and to RELEASED in release.
 */
package media.codec.wrapper;

import app.ad.error.ErrorInfo;
import app.ad.error.AdErrorCode;
import app.media.mp4.decoder.Sample;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

public class AsyncCodecWrapper extends MediaCodec.Callback implements CodecWrapper {

    public final MediaCodec codec;
    public final CodecWrapper.CodecCallback callback;
    /**
     * Handler on the supplied looper; it runs every posted task, including the 100 ms input
     * retries.
     */
    public final Handler handler;
    /**
     * Read by each posted task before delivery; any value other than RUNNING turns the task into a
     * no-op.
     */
    public AsyncState state;

    enum AsyncState {
        INIT,
        RUNNING,
        RELEASED,
        ERROR,
    }

    /**
     * When the callback returns false, the same buffer is offered again 100 ms later through
     * InputRetryTask, repeating until it is taken or the wrapper leaves RUNNING.
     */
    public static void deliverInput(AsyncCodecWrapper wrapper, IndexedBuffer buffer) {
        boolean consumed = wrapper.callback.onInputBufferReady(wrapper, buffer);
        if (!consumed) {
            wrapper.handler.postDelayed(new InputRetryTask(wrapper, buffer), 100L);
        }
    }

    public AsyncCodecWrapper(MediaCodec codec, CodecWrapper.CodecCallback callback, Looper looper) {
        super();
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(looper);
        this.state = AsyncState.INIT;
    }

    public static AsyncState getState(AsyncCodecWrapper wrapper) {
        return wrapper.state;
    }

    public static void reportError(AsyncCodecWrapper wrapper, ErrorInfo playbackError) {
        wrapper.fail(playbackError);
    }

    public static CodecCallback getCallback(AsyncCodecWrapper wrapper) {
        return wrapper.callback;
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        try {
            return codec.getOutputBuffer(index);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_GET_OUTPUT_BUFFER, null, e));
            return null;
        }
    }

    /**
     * Reports only the first failure: once state is ERROR, later calls return at once, so a failed
     * configure followed by more failing calls yields a single onError.
     */
    public final void fail(ErrorInfo playbackError) {
        if (state == AsyncState.ERROR) {
            return;
        }
        state = AsyncState.ERROR;
        callback.onError(AsyncCodecWrapper.this, playbackError);
    }

    @Override
    public void queueInputBuffer(IndexedBuffer indexedBuffer, Sample sampleRecord, int size) {
        // Ignored before configure succeeds or after release or an error; the sample is always
        // queued from offset 0 with its own time and flags.
        if (state != AsyncState.RUNNING) {
            return;
        }
        try {
            codec.queueInputBuffer(indexedBuffer.index, 0, size, sampleRecord.timeUs, sampleRecord.flags);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_QUEUE_INPUT_BUFFER, null, e));
            return;
        }
    }

    @Override
    public void releaseOutputBuffer(OutputBufferRecord outputBufferRecord, boolean render) {
        if (state != AsyncState.RUNNING) {
            return;
        }
        try {
            codec.releaseOutputBuffer(outputBufferRecord.index, render);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_RELEASE_OUTPUT_BUFFER, null, e));
            return;
        }
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        // Runs only from INIT; a failed configure or start leaves state at ERROR, so a second call
        // does nothing.
        if (state != AsyncState.INIT) {
            return;
        }
        // set the callback before configure so the codec runs asynchronously.
        codec.setCallback(AsyncCodecWrapper.this);
        try {
            codec.configure(format, surface, null, 0);
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_CONFIGURE_FAILED, null, e));
            return;
        }

        try {
            codec.start();
        } catch (Exception e) {
            fail(new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_START_FAILED, null, e));
            return;
        }
        // RUNNING is set only after start succeeds, and only then do the posted tasks begin
        // delivering.
        state = AsyncState.RUNNING;
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Posting the codec error means fail and onError run on the looper, like the other events.
        handler.post(new ErrorPostTask(AsyncCodecWrapper.this,
                new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_ON_ERROR, null, e)));
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        handler.post(new InputFetchTask(AsyncCodecWrapper.this, codec, index));
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        handler.post(new OutputPostTask(AsyncCodecWrapper.this, index, info));
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
        handler.post(new FormatPostTask(AsyncCodecWrapper.this, outputFormat));
    }

    @Override
    public void release() {
        if (this.state == AsyncState.RELEASED) {
            return;
        }
        // Marking RELEASED first makes tasks already queued skip delivery, and the early return
        // keeps a second release from releasing the codec again.
        this.state = AsyncState.RELEASED;
        this.codec.release();

        // remove pending tasks.
        this.handler.removeCallbacksAndMessages(null);
    }
}
