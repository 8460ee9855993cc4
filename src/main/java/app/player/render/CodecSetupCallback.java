/*
 * Runs on the renderer's handler through DispatchTask once the output Surface is ready, and
 * prepares the video track to be decoded onto it. It first moves every sample already handed to a
 * decoder back to the front of the pending queue. Then, only if the session is in INIT, it creates
 * a decoder for the format's mime type and configures it with the surface, using the reader's
 * current position as start time.
 */
package app.player.render;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.Sample;
import app.media.mp4.decoder.TrackReader;
import media.codec.wrapper.AsyncCodecWrapper;
import media.codec.wrapper.SyncCodecWrapper;

import android.media.MediaCodec;
import android.os.Build;
import android.view.Surface;

public class CodecSetupCallback implements Consumer {
    public final Surface surface;

    public CodecSetupCallback(VideoRenderer renderer, Surface surface) {
        this.surface = surface;
    }

    @Override
    public void accept(Object o) {
        TrackReader trackReader = (TrackReader) o;
        SampleQueue output = trackReader.videoQueue;

        // 将已提交给解码器的样本按原顺序放回待解码队列，供新解码器重新解码
        while (!output.readySamples.isEmpty()) {
            // Taking from the tail and adding at the head keeps the order: ready [a, b] with
            // pending [c] becomes [b, c], then [a, b, c].
            Sample sample = output.readySamples.pollLast();
            output.pendingSamples.addFirst(sample);
        }

        DecoderSession session = trackReader.videoSession;
        long position = trackReader.position;
        if (session.state == DecoderSession.State.INIT) {
            session.state = DecoderSession.State.FIRST_FRAME_RENDERING;
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(session.format.getString("mime"));
            } catch (Exception e) {
                // A creation failure is reported through the renderer, and the method returns with
                // no codec set.
                VideoRenderer renderer = (VideoRenderer) session.listener;
                renderer.reportError(new ErrorInfo(
                        AdErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, null, e));
                return;
            }

            // API 21 and later get the callback-based wrapper, older versions the synchronous one;
            // both run on the session handler's looper.
            if (Build.VERSION.SDK_INT >= 21) {
                session.codec = new AsyncCodecWrapper(mediaCodec, session, session.handler.getLooper());
            } else {
                session.codec = new SyncCodecWrapper(mediaCodec, session, session.handler.getLooper());
            }

            // onOutputBufferAvailable drops decoded frames earlier than this start time and
            // renders the first one at or after it.
            session.startTimeUs = position;
            session.codec.configure(session.format, this.surface);
        }
    }
}
