/*
 * Connects a TrackReader's video samples to a decoder and a surface, and decides for each playback
 * position which decoded frame to show. When the VideoTextureHost reports a surface, codec setup
 * is posted to the renderer's handler. startDecoder must have created the reader's DecoderSession
 * before that setup runs, because CodecSetupCallback reads it. renderFrame then shows due frames,
 * trims replay samples and releases the session once the stream has ended before the position.
 * stopSession and releaseSession both release the codec, and releaseSession also drops the
 * session.
 */
package app.player.render;

import app.ad.MoviePlayerImpl;
import app.ad.error.ErrorInfo;
import app.video.texture.VideoTextureHost;
import app.media.mp4.decoder.TrackReader;
import media.codec.wrapper.OutputBufferRecord;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class VideoRenderer implements DecoderSession.CodecListener, VideoTextureHost.SurfaceListener {

    /**
     * identityHashCode makes the tag differ for each renderer instance.
     */
    public final String tag = VideoRenderer.class.getName() + System.identityHashCode(this);
    public final Handler handler;
    public final TrackReader reader;
    public final VideoTextureHost frameSource;
    public final EventSink eventSink;

    public VideoRenderer(Looper looper, TrackReader reader,
                         VideoTextureHost frameSource,
                         EventSink eventSink) {
        this.handler = new Handler(looper);
        this.reader = reader;
        this.frameSource = frameSource;
        // The renderer registers itself, so the host's surface callbacks arrive at onSurfaceReady
        // and onSurfaceReleased.
        this.frameSource.setSurfaceListener(this);
        this.eventSink = eventSink;
    }

    public static EventSink getEventSink(VideoRenderer renderer) {
        return renderer.eventSink;
    }

    /**
     * 为轨道读取器创建新的解码会话。
     *
     * @param reader 轨道读取器
     * @param format 媒体格式
     */
    public void startDecoder(TrackReader reader, MediaFormat format) {
        // The session handler uses the renderer's looper, so codec callbacks run on the same
        // thread as the posted tasks.
        reader.videoSession = new DecoderSession(format, new Handler(handler.getLooper()), this);
    }

    /**
     * 在渲染线程上通知播放器解码会话已就绪。
     */
    public void postVideoReady() {
        VideoReadyCallback callback = new VideoReadyCallback(this);

        handler.post(new DispatchTask(this, callback));
    }

    public void reportError(ErrorInfo error) {
        ((MoviePlayerImpl) eventSink).onError(error);
    }

    /**
     * Surface 就绪时，在渲染线程上创建并配置解码器。
     */
    @Override
    public void onSurfaceReady(Surface surface) {
        CodecSetupCallback callback = new CodecSetupCallback(this, surface);

        // Posting rather than running inline moves setup onto the handler's thread and under
        // DispatchTask's error reporting.
        handler.post(new DispatchTask(this, callback));
    }

    @Override
    public void onSurfaceReleased() {
    }

    /**
     * 渲染指定位置的视频帧。
     * <p>
     * 渲染流程：
     * <ol>
     *     <li>更新渲染器的最后呈现时间</li>
     *     <li>丢弃时间戳早于 position 的挂起帧，仅渲染其中最后一帧</li>
     *     <li>丢弃时间戳早于最近关键帧的已提交样本</li>
     *     <li>若已越过起始时间，释放解码会话</li>
     * </ol>
     * </p>
     */
    public void renderFrame(TrackReader reader, long position) {
        DecoderSession session = reader.videoSession;
        if (session == null) {
            return;
        }

        SampleQueue output = reader.videoQueue;
        boolean beforeStart = output.isBeforeStart(position);

        DecoderSession decoderSession = reader.videoSession;
        // Frames are shown only in READY or PLAYING. The first call after READY switches the
        // session to PLAYING and stores the position for onOutputBufferAvailable.
        if (decoderSession.state == DecoderSession.State.READY
                || decoderSession.state == DecoderSession.State.PLAYING) {
            decoderSession.state = DecoderSession.State.PLAYING;
            decoderSession.lastPresentationUs = position;

            if (decoderSession.hasFrameBefore(position)) {
                OutputBufferRecord out1 = null;

                // Renders the last queued frame that is earlier than position and drops the ones
                // before it. Example: with pending 100, 200, 300 and position 250, 100 is released
                // unrendered, 200 is rendered and 300 stays queued.
                while (true) {
                    out1 = decoderSession.pendingFrames.pollFirst();
                    if (!decoderSession.hasFrameBefore(position)) {
                        break;
                    }

                    decoderSession.codec.releaseOutputBuffer(out1, false);
                }

                decoderSession.codec.releaseOutputBuffer(out1, true);
            }
        }

        // 丢弃时间戳早于最近关键帧的已提交样本
        long lastKeyTimeUs = output.lastKeyTimeUs;
        // Runs once for each new key frame that position has reached, discarding replay samples
        // before that key frame, since decoding can restart from it.
        if (lastKeyTimeUs != output.lastSyncTimeUs
                && lastKeyTimeUs <= position) {
            for (; !output.readySamples.isEmpty()
                    && output.readySamples.peekFirst().timeUs < output.lastKeyTimeUs;
                 output.readySamples.pollFirst()) {
            }

            output.lastSyncTimeUs = output.lastKeyTimeUs;
        }

        // Once the stream has ended and position is past the last sample, the session is released
        // and detached, so later calls return at the top.
        if (beforeStart) {
            DecoderSession videoSession = reader.videoSession;
            if (videoSession != null) {
                videoSession.release();
                reader.videoSession = null;
            }
        }

    }

    public void stopSession(TrackReader reader) {
        // Unlike releaseSession, this leaves the session on the reader, back in INIT unless it had
        // errored, so a later surface setup can create a codec for it again.
        DecoderSession videoSession = reader.videoSession;
        if (videoSession != null) {
            videoSession.release();
        }
    }

    public void releaseSession(TrackReader reader) {
        DecoderSession videoSession = reader.videoSession;
        if (videoSession != null) {
            videoSession.release();
            reader.videoSession = null;
        }
    }

    public interface EventSink {
    }
}
