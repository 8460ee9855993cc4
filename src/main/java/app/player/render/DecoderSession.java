/*
 * Feeds one video decoder and buffers its output frames for the renderer, with State gating every
 * callback. CodecSetupCallback moves a session from INIT to FIRST_FRAME_RENDERING when it creates
 * the codec. The first decoded frame at or after startTimeUs makes it READY, and renderFrame then
 * marks it PLAYING and renders queued frames. Input callbacks take samples from the reader's
 * SampleQueue and move them into readySamples. onError puts the session in ERROR, release returns
 * it to INIT or ERROR_RELEASED, and callbacks from a codec other than the current one are ignored.
 */
package app.player.render;

import app.ad.MoviePlayerImpl;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.Sample;
import media.codec.wrapper.CodecWrapper;
import media.codec.wrapper.IndexedBuffer;
import media.codec.wrapper.OutputBufferRecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 单个 MediaCodec 解码会话。
 * <p>
 * 负责配置解码器、将样本写入输入缓冲（把长度前缀的 NAL 单元转换为起始码格式），
 * 并缓存等待显示的输出帧。
 * </p>
 */
public class DecoderSession implements CodecWrapper.CodecCallback {
    /**
     * Decoded frames waiting for renderFrame, appended at the tail and taken from the head.
     */
    public final Deque<OutputBufferRecord> pendingFrames;
    public CodecWrapper codec;
    public final MediaFormat format;
    public long startTimeUs;
    public final Handler handler;
    /**
     * Position passed to the last renderFrame call in READY or PLAYING. An output frame behind it,
     * with nothing queued, is rendered at once.
     */
    public long lastPresentationUs;
    public final CodecListener listener;
    public State state;

    public DecoderSession(MediaFormat format, Handler handler, CodecListener listener) {
        this.format = format;
        this.handler = handler;
        this.listener = listener;
        this.state = State.INIT;
        this.lastPresentationUs = 0L;
        this.pendingFrames = new ArrayDeque<>();
    }

    public void release() {
        State oldState = this.state;
        // INIT and ERROR_RELEASED hold nothing, so a repeated release does nothing. ERROR becomes
        // ERROR_RELEASED rather than INIT, so CodecSetupCallback, which builds a codec only in
        // INIT, will not build one for an errored session.
        if (oldState != State.INIT && oldState != State.ERROR_RELEASED) {
            this.state = oldState == State.ERROR ? State.ERROR_RELEASED : State.INIT;
            CodecWrapper current = this.codec;
            if (current != null) {
                current.release();
                this.codec = null;
            }

            this.pendingFrames.clear();
        }
    }

    @Override
    public void onOutputFormatChanged(CodecWrapper codec, MediaFormat format) {
    }

    @Override
    public void onError(CodecWrapper codec, ErrorInfo error) {
        State oldState = this.state;
        // Only the first error is reported; errors arriving in ERROR or ERROR_RELEASED are
        // ignored.
        if (oldState != State.ERROR && oldState != State.ERROR_RELEASED) {
            this.state = State.ERROR;
            CodecListener codecListener = this.listener;
            ErrorInfo wrapped = new ErrorInfo(
                    AdErrorCode.VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, error);

            ((MoviePlayerImpl) ((VideoRenderer) codecListener).eventSink).onError(wrapped);
        }
    }

    @Override
    public boolean onInputBufferReady(CodecWrapper codec, IndexedBuffer buffer) {
        State oldState = state;
        if (oldState == State.INIT
                || oldState == State.ERROR
                || oldState == State.ERROR_RELEASED) {
            return false;
        }

        if (this.codec != codec) {
            return false;
        }

        SampleQueue output = ((VideoRenderer) listener).reader.videoQueue;
        Sample sample = output.pendingSamples.pollFirst();
        if (sample == null) {
            return false;
        }

        // When the flags equal exactly the key-frame flag, the sample's time becomes
        // lastKeyTimeUs, which renderFrame uses to trim readySamples.
        if (sample.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            output.lastKeyTimeUs = sample.timeUs;
        }
        // The sample is kept as submitted, so that CodecSetupCallback can resubmit it to a new
        // decoder.
        output.readySamples.addLast(sample);

        ByteBuffer dst = buffer.buffer;
        ByteBuffer src = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
        dst.rewind();

        // Replaces each 4-byte big-endian length prefix with the start code 00 00 00 01. Example:
        // source 00 00 00 03 x y z becomes 00 00 00 01 x y z, so pos is 7. The loop stops at a
        // negative or oversized length, or when dst lacks room, and the remaining NAL units are
        // not copied.
        while (src.remaining() >= 4) {
            int nalSize = src.getInt();
            if (nalSize < 0 || nalSize > src.remaining() || dst.remaining() < 4 + nalSize) {
                break;
            }
            byte[] startCode = new byte[]{0, 0, 0, 1};
            dst.put(startCode);

            // wrap leaves position as an index into the whole array, so src.position() addresses
            // the backing array directly.
            dst.put(src.array(), src.position(), nalSize);
            src.position(src.position() + nalSize);
        }
        // Position becomes 0 and limit the written length, so the codec reads exactly pos bytes.
        int pos = dst.position();
        dst.position(0);
        dst.limit(pos);

        this.codec.queueInputBuffer(buffer, sample, pos);
        return true;
    }

    @Override
    public void onOutputBufferAvailable(CodecWrapper codec, OutputBufferRecord outputBufferRecord) {
        State oldState = this.state;
        if (oldState == State.INIT
                || oldState == State.ERROR
                || oldState == State.ERROR_RELEASED) {
            return;
        }
        if (this.codec != codec) {
            return;
        }
        // An empty output carries no picture and is returned to the codec unrendered.
        if (outputBufferRecord.info.size == 0) {
            codec.releaseOutputBuffer(outputBufferRecord, false);
            return;
        }

        if (this.state == State.FIRST_FRAME_RENDERING) {
            if (outputBufferRecord.info.presentationTimeUs < this.startTimeUs) {
                // 丢弃每一帧直到到达起始帧
                codec.releaseOutputBuffer(outputBufferRecord, false);
            } else {
                // The first frame at or after the start time is shown at once, without waiting for
                // renderFrame, and the renderer is told the video is ready.
                codec.releaseOutputBuffer(outputBufferRecord, true);
                this.state = State.READY;

                ((VideoRenderer) listener).postVideoReady();
            }
        } else if (!pendingFrames.isEmpty()
                || !(outputBufferRecord.info.presentationTimeUs < this.lastPresentationUs)) {
            // A frame is queued if others are already waiting, which keeps order, or if its time
            // is not behind lastPresentationUs; a late frame with an empty queue is rendered at
            // once. Example: with lastPresentationUs 1000 and an empty queue, a 900 frame is
            // rendered now and an 1100 frame waits.
            pendingFrames.addLast(outputBufferRecord);
        } else {
            codec.releaseOutputBuffer(outputBufferRecord, true);
        }
    }

    public final boolean hasFrameBefore(long presentationUs) {
        // Only the head frame is checked: true when it is due earlier than presentationUs.
        return !this.pendingFrames.isEmpty()
                && this.pendingFrames.peekFirst().info.presentationTimeUs < presentationUs;
    }

    /**
     * 解码会话状态枚举。
     */
    enum State {
        INIT,
        FIRST_FRAME_RENDERING,
        READY,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    /**
     * 解码会话事件的接收方。
     */
    interface CodecListener {
    }
}
