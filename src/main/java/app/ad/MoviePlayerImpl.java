/*
 * Plays an ad movie from a cached resource. An Mp4Extractor supplies samples, and fillQueues
 * pushes them into separate audio and video queues. A SampleRenderer and a VideoRenderer consume
 * those queues through a shared TrackReader. Public commands and extractor events are wrapped in
 * callbacks and posted to a handler on the worker looper, so they run in order on that looper's
 * thread; errors are posted at the front of that queue. Stall, resume and completion notices are
 * posted as runnables to the main looper. ClockUpdateListener drives rendering and calls back into
 * fillQueues, enterStall and enterComplete.
 */
package app.ad;

import android.animation.TimeAnimator;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.MoviePlayer;

import app.ad.error.AdContent;
import app.ad.error.ErrorInfo;
import app.cache.movie.download.MovieResourceCacheManager;
import app.ad.core.config.TimeoutSpec;
import app.video.texture.VideoTextureHost;
import app.media.mp4.decoder.Mp4Extractor;
import app.media.mp4.decoder.PlaybackClock;
import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.Sample;
import app.media.mp4.decoder.SampleReaderMarker;
import app.media.mp4.decoder.TrackReader;
import media.audio.sink.SampleRenderer;
import media.audio.sink.SampleQueue;
import app.player.render.VideoRenderer;
import app.ad.error.ui.PlayerHelper;
import app.ad.core.resource.ResourceReleaseTask;
import app.ad.error.resource.CachedResource;

public class MoviePlayerImpl implements MoviePlayer, SampleReaderMarker.SampleReaderCallback, PlaybackClock.ClockCallback, VideoRenderer.EventSink, SampleRenderer.RendererHost {
    public final MoviePlayerCallbacks callbacks;
    public final PlayerHelper resourceManager;
    public final EventDispatcher loader;
    public final TrackReader bufferState;
    public final SampleRenderer audioRenderer;
    public final VideoRenderer videoRenderer;
    public final SampleQueue audioQueue;
    public final app.player.render.SampleQueue videoQueue;
    public final VideoTextureHost playbackController;
    /**
     * Starts at INIT. ClockUpdateListener acts only while it is PLAYING, and enterStall,
     * enterComplete and tryResume move it among STALL, COMPLETE, VIDEO_PREPARING and PAUSE.
     */
    public PlayerState state = PlayerState.INIT;
    public final CachedResource dataSource;
    /**
     * Class name plus identity hash, so each instance gets its own tag.
     */
    public final String tag = MoviePlayerImpl.class.getName() + System.identityHashCode(this);
    public final SampleReaderMarker extractor;
    public final Handler workerHandler;
    /**
     * Bound to the main looper; stall, resume and completion runnables are posted here rather than
     * run on the worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * setDurationUs can replace this lookahead after construction.
     */
    public long durationUs;

    public MoviePlayerImpl(MoviePlayerCallbacks moviePlayerCallbacks,
                           CachedResource resource,
                           AdContent adConfig,
                           MovieResourceCacheManager cacheManager,
                           EventDispatcher loader,
                           PlayerHelper resourceManager,
                           VideoTextureHost host, Looper workerLooper) {
        this.callbacks = moviePlayerCallbacks;
        this.dataSource = resource;
        TimeoutSpec timeout = adConfig.ad.timeout;
        // This window is added to the playback position when filling queues. Without a timeout
        // spec it is 2,000,000 µs. Otherwise it is seconds * 1000000L, so 3 gives 3,000,000.
        this.durationUs = timeout == null ? 2000000L : timeout.seconds * 1000000L;
        this.loader = loader;
        this.resourceManager = resourceManager;
        this.playbackController = host;

        this.extractor = new Mp4Extractor(new Logger(), this.dataSource, adConfig, cacheManager, this, workerLooper);
        this.audioQueue = new SampleQueue();
        this.videoQueue = new app.player.render.SampleQueue();
        // The TrackReader wraps both queues and is shared by both renderers and the clock
        // listener; its position is the playback position in µs.
        this.bufferState = new TrackReader(this.audioQueue, this.videoQueue);
        this.workerHandler = new Handler(workerLooper);
        this.audioRenderer = new SampleRenderer(
                this.workerHandler.getLooper(),
                this.bufferState,
                this
        );
        this.videoRenderer = new VideoRenderer(
                this.workerHandler.getLooper(),
                this.bufferState,
                this.playbackController,
                this
        );
    }

    public static void postStall(MoviePlayerImpl player) {
        player.mainHandler.post(new MoviePlayerPauseTask(player));
    }

    // Pulls samples from the extractor until both queues cover the threshold or it runs dry.
    public final boolean fillQueues(long sampleEndThreshold) {
        while (true) {
            boolean audioReady;
            // Audio is filled first. Each appended sample updates the queue's last sample time,
            // and a sample flagged last marks end of stream for later completion checks. When the
            // extractor returns null, audio counts as not ready.
            if (!audioQueue.canRenderAt(sampleEndThreshold)) {
                Sample sample = ((Mp4Extractor) this.extractor).pollAudioSample();
                if (sample != null) {
                    SampleQueue queue = audioQueue;
                    queue.pendingSamples.addLast(sample);
                    queue.lastSampleTimeUs = sample.timeUs;
                    if (sample.isLast) {
                        queue.endOfStream = true;
                    }
                    continue;
                }
                audioReady = false;
            } else {
                audioReady = true;
            }

            while (true) {
                boolean videoReady;
                if (!videoQueue.isReadyAt(sampleEndThreshold)) {
                    Sample sample = ((Mp4Extractor) this.extractor).pollVideoSample();
                    if (sample != null) {
                        app.player.render.SampleQueue queue = videoQueue;
                        queue.pendingSamples.addLast(sample);
                        queue.lastSampleTimeUs = sample.timeUs;
                        if (sample.isLast) {
                            queue.endOfStream = true;
                        }
                        continue;
                    }
                    videoReady = false;
                } else {
                    videoReady = true;
                }
                // The inner loop returns once video is ready or the extractor runs out, so the
                // outer loop repeats only while audio samples keep arriving. The result is true
                // only when both queues cover the threshold.
                return audioReady && videoReady;
            }
        }
    }

    /**
     * Each tick becomes a ClockUpdateListener carrying its time and posted to the worker handler.
     */
    public void scheduleClock(long startTime) {
        ClockUpdateListener callback = new ClockUpdateListener(this, startTime);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    /**
     * Ends the clock's TimeAnimator and clears the field, so a second call finds null and does
     * nothing.
     */
    public final void stopClock(TrackReader bufferState) {
        PlaybackClock clock = bufferState.clock;
        TimeAnimator animator = clock.animator;
        if (animator != null) {
            animator.end();
            clock.animator = null;
        }
    }

    public void notifyVideoSamplesQueued() {
        VideoSamplesQueuedListener callback = new VideoSamplesQueuedListener(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    public void notifyVideoReady() {
        VideoReadyListener callback = new VideoReadyListener(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    public void notifyAudioSamplesQueued() {
        AudioSamplesQueuedListener callback = new AudioSamplesQueuedListener(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public void pause() {
        PauseCallback callback = new PauseCallback(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public void start() {
        PlayStateCallback callback = new PlayStateCallback(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    public void reportError(ErrorInfo playbackError) {
        PlayerErrorCallback callback = new PlayerErrorCallback(this, playbackError);
        // Posting at the front means the error is handled before commands already waiting, such as
        // a queued start.
        workerHandler.postAtFrontOfQueue(new PlayerErrorRunnable(this, callback));
    }

    /**
     * The state is set first. Then the clock stops, audio pauses, the video session stops, and the
     * resource helper is suspended and released, with a ResourceReleaseTask also posted to its
     * handler. Finally the main thread gets a PlayerStallRunnable.
     */
    public final void enterStall(TrackReader bufferState) {
        this.state = PlayerState.STALL;
        stopClock(bufferState);
        this.audioRenderer.pausePlayback(bufferState);
        this.videoRenderer.stopSession(bufferState);
        PlayerHelper rm = this.resourceManager;
        rm.suspend();
        rm.release();
        rm.handler.post(new ResourceReleaseTask(rm));
        this.mainHandler.post(new PlayerStallRunnable(this));
    }

    /**
     * Resumes only if the queues fill to position plus the window: position 4,000,000 µs with the
     * 2,000,000 µs default needs 6,000,000 µs buffered. Otherwise it returns and the state is
     * unchanged.
     */
    public final void tryResume(TrackReader bufferState) {
        boolean canResume = fillQueues(bufferState.position + this.durationUs);
        if (!canResume) return;
        PlayerState state = this.state;
        // STALL moves to VIDEO_PREPARING and re-ensures the video surface, while STALL_PAUSE moves
        // to PAUSE without touching the surface. Both reacquire and restart the resource helper
        // and post a PlayerResumeRunnable; other states get only the fill.
        if (state == PlayerState.STALL) {
            this.state = PlayerState.VIDEO_PREPARING;
            this.videoRenderer.frameSource.ensureSurface();
            PlayerHelper rm = this.resourceManager;
            rm.acquire();
            rm.start();
            this.mainHandler.post(new PlayerResumeRunnable(this));
        } else if (state == PlayerState.STALL_PAUSE) {
            this.state = PlayerState.PAUSE;
            PlayerHelper rm = this.resourceManager;
            rm.acquire();
            rm.start();
            this.mainHandler.post(new PlayerResumeRunnable(this));
        }
    }

    public void notifyPlayer() {
        AudioReadyListener callback = new AudioReadyListener(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public void prepare() {
        PlayerPrepareCallback callback = new PlayerPrepareCallback(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public int getPosition() {
        // Converts µs to ms by integer division, so 2,500,999 µs reports 2500.
        return (int)(bufferState.position / 1000L);
    }

    @Override
    public void e() {
    }

    /**
     * Same teardown as enterStall, except that no ResourceReleaseTask is posted and the main
     * thread gets a PlayerCompleteRunnable.
     */
    public final void enterComplete(TrackReader bufferState) {
        this.state = PlayerState.COMPLETE;
        stopClock(bufferState);
        this.audioRenderer.pausePlayback(bufferState);
        this.videoRenderer.stopSession(bufferState);
        PlayerHelper rm = this.resourceManager;
        rm.suspend();
        rm.release();
        this.mainHandler.post(new PlayerCompleteRunnable(this));
    }

    /**
     * Metadata from the extractor, the duration in ms plus both formats, is handed to the worker
     * thread inside a MetadataPreparedListener.
     */
    public void onMetadataPrepared(int durationMs, MediaFormat audioFormat, MediaFormat videoFormat) {
        MetadataPreparedListener callback = new MetadataPreparedListener(this, durationMs, audioFormat, videoFormat);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public void setAudible(boolean audible) {
        VolumeCallback callback = new VolumeCallback(this, audible);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    @Override
    public void reset() {
        ReleaseCallback callback = new ReleaseCallback(this);
        workerHandler.post(new PlaybackRunnable(this, callback));
    }

    /**
     * Errors go through reportError, so they jump the worker queue.
     */
    public void onError(ErrorInfo playbackError) {
        reportError(playbackError);
    }

    // static functions
    public static long getDurationUs(MoviePlayerImpl player) { return player.durationUs; }
    public static void resumeFrom(MoviePlayerImpl player, TrackReader state) { player.tryResume(state); }
    public static boolean fillQueuesOf(MoviePlayerImpl player, long sampleEndThreshold) { return player.fillQueues(sampleEndThreshold); }
    public static SampleQueue getAudioQueue(MoviePlayerImpl player) { return player.audioQueue; }
    public static void stopClockOf(MoviePlayerImpl player, TrackReader state) { player.stopClock(state); }
    public static TrackReader getBufferState(MoviePlayerImpl player) { return player.bufferState; }
    public static void setDurationUs(MoviePlayerImpl player, long durationUs) { player.durationUs = durationUs; }
}
