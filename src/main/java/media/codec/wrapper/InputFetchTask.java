/*
 * Runs on the AsyncCodecWrapper's looper for each input index the codec announces. It fetches that
 * index's ByteBuffer and offers it to the callback through deliverInput.
 */
package media.codec.wrapper;

import app.ad.error.ErrorInfo;
import app.ad.error.AdErrorCode;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class InputFetchTask implements Runnable {

    public final AsyncCodecWrapper wrapper;
    public final MediaCodec codec;
    public final int index;

    public InputFetchTask(AsyncCodecWrapper wrapper, MediaCodec codec, int index) {
        super();
        this.wrapper = wrapper;
        this.codec = codec;
        this.index = index;
    }

    @Override
    public void run() {
        // Makes no codec call at all once the wrapper has left RUNNING.
        if (AsyncCodecWrapper.getState(wrapper) != AsyncCodecWrapper.AsyncState.RUNNING) {
            return;
        }

        ByteBuffer buffer;
        try {
            // A throw here moves the wrapper to ERROR via reportError; a null buffer ends the task
            // without offering anything.
            buffer = codec.getInputBuffer(index);
        } catch (Exception e) {
            ErrorInfo error = new ErrorInfo(AdErrorCode.MEDIA_CODEC_WRAPPER_ASYNC_MEDIA_CODEC_GET_INPUT_BUFFER, null, e);
            AsyncCodecWrapper.reportError(wrapper, error);
            return;
        }
        if (buffer == null) {
            return;
        }

        AsyncCodecWrapper.deliverInput(wrapper, new IndexedBuffer(index, buffer));
    }
}
