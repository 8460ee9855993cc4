/*
 * Common contract for the callback-driven and polling codec wrappers: configure once, receive
 * input buffers and output events through CodecCallback, hand buffers back, then release.
 */
package media.codec.wrapper;

import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.Sample;

import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public interface CodecWrapper {

    interface CodecCallback {
        /**
         * Returning false means the buffer was not taken; both wrappers offer it again after 100
         * ms.
         */
        boolean onInputBufferReady(CodecWrapper codec, IndexedBuffer indexedBuffer);

        void onOutputFormatChanged(CodecWrapper codec, MediaFormat format);

        void onOutputBufferAvailable(CodecWrapper codec, OutputBufferRecord outputBufferRecord);

        void onError(CodecWrapper codec, ErrorInfo playbackError);
    }

    ByteBuffer getOutputBuffer(int index);

    void queueInputBuffer(IndexedBuffer indexedBuffer, Sample sampleRecord, int size);

    void releaseOutputBuffer(OutputBufferRecord outputBufferRecord, boolean render);

    void configure(MediaFormat format, Surface surface);

    void release();
}
