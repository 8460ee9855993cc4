/*
 * Plays a cached video through MoviePlayer as a state machine guarded by lock. A MediaPlayer is
 * built for each surface the VideoTextureHost delivers and dropped when that surface goes away.
 * prepare() and start() move the state and ask for a surface, onSurfaceReady builds and
 * asynchronously prepares the player, and onPrepared either parks it on the first frame or starts
 * it. savedPosition carries the position across releases so each new player seeks back to it.
 * Pause, prepare and completion notices are posted to the main looper, and MediaPlayer calls are
 * made outside the lock.
 */
package app.ad;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.resource.CachedResource;
import app.ad.error.ui.PlayerHelper;
import a.b.a.a.result.Result;
import app.video.texture.VideoTextureHost;

import com.five_corp.ad.MoviePlayer;

import java.io.IOException;

public class VideoPlayer implements MoviePlayer,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        VideoTextureHost.SurfaceListener {
    public static final String TAG = "a.b.a.Vb";

    /**
     * prepare() runs INITIALIZED through WAITING_SURFACE_FOR_FIRST_FRAME and RENDERING_FIRST_FRAME
     * to PAUSED_WITH_MEDIA_PLAYER, showing the first frame. start() then goes to PLAYING, or from
     * PAUSED_WITHOUT_SURFACE through WAITING_SURFACE_FOR_PLAYING and PREPARING_FOR_PLAYING. Losing
     * the surface falls back to the matching waiting or paused state.
     */
    private enum PlayerState {
            /** ready for prepare(). 生成時および reset() 時の状態。 */
            INITIALIZED,
            /** waiting for ensureSurface(). INITIALIZED から prepare() で遷移する */
            WAITING_SURFACE_FOR_FIRST_FRAME,
            /** waiting for onPrepared(). for rendering first frame. */
            RENDERING_FIRST_FRAME,
            /** pause() された状態。MediaPlayer を持たない */
            PAUSED_WITHOUT_SURFACE,
            /** waiting for ensureSurface(). PAUSED_WITHOUT_SURFACE から start() で遷移する */
            WAITING_SURFACE_FOR_PLAYING,
            /** waiting for onPrepared(). for playing. */
            PREPARING_FOR_PLAYING,
            /** start() */
            PLAYING,
            /** pause() */
            PAUSED_WITH_MEDIA_PLAYER,
            /** 動画の再生が完了したときの状態 */
            COMPLETE,
            /** エラーが発生したときの状態 */
            ERROR,
    }

    public final MoviePlayer.MoviePlayerCallbacks callbacks;
    public final CachedResource source;
    public final PlayerHelper cache;
    public final VideoTextureHost loader;
    /**
     * Guards the state and mediaPlayer transitions; each method copies mediaPlayer inside the lock
     * and calls it after leaving.
     */
    public final Object lock = new Object();
    public PlayerState state;
    /**
     * Position in ms, reported while not PLAYING and sought to by each newly prepared player. It
     * is written by pause(), by completion and by releasing a playing player, and zeroed by
     * reset().
     */
    public int savedPosition = 0;
    public boolean audible;
    public MediaPlayer mediaPlayer;
    /**
     * Counts retries of the one error pair handled in onError; reset() does not clear it, so an
     * instance retries at most three times in total.
     */
    public int retryCount;
    /**
     * Notices are posted here so they reach the main thread whichever thread the MediaPlayer
     * listener ran on.
     */
    public final Handler handler;

    public VideoPlayer(final MoviePlayer.MoviePlayerCallbacks callbacks, final CachedResource source, final PlayerHelper cache, final VideoTextureHost loader) {
        this.callbacks = callbacks;
        this.source = source;
        this.cache = cache;
        this.loader = loader;
        this.loader.setSurfaceListener(this);
        this.audible = true;
        this.state = PlayerState.INITIALIZED;
        this.retryCount = 0;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void prepare() {
        synchronized(this.lock) {
            if (this.state != PlayerState.INITIALIZED) {
                new StringBuilder().append("Unexpected state for prepare(): ").append(this.state.name()).toString();
                return;
            }
            this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        // The state changes first, so a surface delivered right away already finds
        // WAITING_SURFACE_FOR_FIRST_FRAME.
        this.loader.ensureSurface();
    }

    @Override
    public int getPosition() {
        MediaPlayer mediaPlayer;
        synchronized(this.lock)
        {
            if (this.state != PlayerState.PLAYING) {
                // Outside PLAYING there may be no player, so the last saved position is returned.
                return this.savedPosition;
            }
            mediaPlayer = this.mediaPlayer;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void start() {
        PlayerState state;
        MediaPlayer mediaPlayer;
        synchronized(this.lock){
            mediaPlayer = this.mediaPlayer;
            switch (this.state) {
                // INITIALIZED, COMPLETE and ERROR cannot start; reset() brings a completed player
                // back to INITIALIZED.
                default: {
                    new StringBuilder().append("Unexpected state for start(): ").append(this.state.name()).toString();
                    return;
                }
                // With no player, ask for a surface; onSurfaceReady then builds one headed for
                // PLAYING.
                case PAUSED_WITHOUT_SURFACE: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    state = this.state;
                    break;
                }
                case PLAYING:
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING: {
                    return;
                }
                case PAUSED_WITH_MEDIA_PLAYER: {
                    this.state = PlayerState.PLAYING;
                    state = this.state;
                    break;
                }
                // While the first frame is pending the call changes nothing, so once prepared the
                // player rests in PAUSED_WITH_MEDIA_PLAYER and needs another start().
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME: {
                    state = this.state;
                    break;
                }
            }
        }
        if (state == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            this.loader.ensureSurface();
            return;
        }
        if (state == PlayerState.PLAYING) {
            mediaPlayer.start();
            this.cache.startTracking();
        }
    }

    @Override
    public void pause() {
        MediaPlayer mediaPlayer;
        PlayerState state;
        synchronized(this.lock){
            mediaPlayer = this.mediaPlayer;
            switch (this.state) {
                case PLAYING: {
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    state = this.state;
                    break;
                }
                // A surface or a preparing player may still arrive; onSurfaceReady and onPrepared
                // both ignore PAUSED_WITHOUT_SURFACE.
                case PREPARING_FOR_PLAYING:
                case WAITING_SURFACE_FOR_PLAYING: {
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    state = this.state;
                    break;
                }
                // The first-frame path keeps its state, yet tracking is still stopped and the
                // pause notice still sent.
                case RENDERING_FIRST_FRAME:
                case WAITING_SURFACE_FOR_FIRST_FRAME: {
                    state = this.state;
                    break;
                }
                default: {
                    return;
                }
            }
        }
        if (state == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // The position is taken before pausing, so getPosition, which reads savedPosition
            // outside PLAYING, reports where playback stopped.
            this.savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
        this.cache.stopTracking();
        this.cache.flushTracking();
        this.handler.post(new MoviePausePoster(this));
    }

    @Override
    public void setAudible(boolean audible) {
        MediaPlayer mediaPlayer;
        synchronized(this.lock){
            mediaPlayer = this.mediaPlayer;
            this.audible = audible;
            // Without a player in these states, the flag waits for onPrepared to apply it.
            if (this.state != PlayerState.PAUSED_WITH_MEDIA_PLAYER && this.state != PlayerState.PLAYING) {
                return;
            }
        }
        float volume = audible ? 1 : 0;
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void reset() {
        synchronized(this.lock){
            if (this.state == PlayerState.ERROR) {
                return;
            }
            this.savedPosition = 0;
            // INITIALIZED is set before the surface is released. If that release reaches
            // releasePlayer, the state stays INITIALIZED, so the prepare() below is accepted and
            // the first-frame path restarts from position 0.
            this.state = PlayerState.INITIALIZED;
        }
        this.cache.resetTracking();
        this.loader.releaseSurface();
        this.prepare();
    }

    @Override
    public void onSurfaceReady(final Surface surface) {
        synchronized(this.lock){
            // Each surface gets a new MediaPlayer; the field stays null until prepareAsync has
            // been issued.
            this.mediaPlayer = null;
            switch (this.state) {
                case RENDERING_FIRST_FRAME:
                case WAITING_SURFACE_FOR_FIRST_FRAME: {
                    this.state = PlayerState.RENDERING_FIRST_FRAME;
                    break;
                }
                // No break: these states also end in PREPARING_FOR_PLAYING and build a new player.
                case PREPARING_FOR_PLAYING:
                case PLAYING: {
                    new StringBuilder().append("Unexpected onSurfaceCreate call, source state: ").append(this.state.name()).append(", destination state: ").append(PlayerState.PREPARING_FOR_PLAYING.name()).toString();
                }

                case WAITING_SURFACE_FOR_PLAYING: {
                    this.state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                }
                // A paused player does not need the surface yet; start() will ask for one.
                case PAUSED_WITH_MEDIA_PLAYER: {
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
                }
                // These states do not want a player, so the surface is left unused.
                case PAUSED_WITHOUT_SURFACE:
                case ERROR:
                case COMPLETE:
                case INITIALIZED: {
                    return;
                }
            }
        }
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setSurface(surface);
            mp.setOnInfoListener(this);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // The cached source must be readable before the MediaPlayer can open it; on failure
            // the player is released and the error is reported directly.
            final Result setReadable = this.source.setReadable(true);
            if (!setReadable.succeeded) {
                mp.release();
                this.callbacks.onMoviePlayerError(this, new ErrorInfo(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, null, null, setReadable.error));
                return;
            }
            mp.setDataSource(this.source.getDataSource());
            mp.prepareAsync();
            synchronized(this.lock){
                this.mediaPlayer = mp;
            }
        }
        catch (IOException e) {
            mp.release();
            this.callbacks.onMoviePlayerError(this, new ErrorInfo(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, null, e));
        }
        catch (IllegalStateException e) {
            mp.release();
            this.callbacks.onMoviePlayerError(this, new ErrorInfo(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION, null, e));
        }
    }

    @Override
    public void onSurfaceReleased() {
        // The callbacks are told first, while the player still exists; onSurfaceDestroyed releases
        // without this notice.
        this.callbacks.willMoviePlayerRelease();
        this.releasePlayer();
    }

    @Override
    public void onSurfaceDestroyed() {
        this.releasePlayer();
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int status, final int extra) {
        return false;
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int status, final int extra) {
        // This what/extra pair is retried up to 3 times by dropping the player and asking for the
        // surface again, on which a new player is prepared for the phase releasePlayer kept.
        if (status == -38 && extra == 0 && this.retryCount < 3) {
            ++this.retryCount;
            this.releasePlayer();
            this.loader.ensureSurface();
            return true;
        }
        // Other pairs are reported at once, and a fourth -38/0 error reports "what: -38, extra: 0,
        // retry: 3". Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        this.callbacks.onMoviePlayerError(this, new ErrorInfo(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, String.format("what: %d, extra: %d, retry: %d", status, extra, this.retryCount), null));
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        final int duration = mp.getDuration();
        PlayerState state;
        boolean audible;
        synchronized(this.lock){
            this.mediaPlayer = mp;
            audible = this.audible;
            switch (this.state) {
                case PREPARING_FOR_PLAYING: {
                    this.state = PlayerState.PLAYING;
                    state = this.state;
                    break;
                }
                // The first-frame path stops here as PAUSED_WITH_MEDIA_PLAYER; PrepareNotifier is
                // posted once the seek and volume are set.
                case RENDERING_FIRST_FRAME: {
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    state = this.state;
                    break;
                }
                case ERROR:
                case INITIALIZED:
                case PAUSED_WITH_MEDIA_PLAYER:
                case PLAYING:
                case COMPLETE:
                case WAITING_SURFACE_FOR_PLAYING: {
                    new StringBuilder().append("Unexpected state for onPrepared(): ").append(this.state.name()).toString();
                    return;
                }
                // A pause arrived during preparation: the player stays prepared but unstarted, and
                // no seek is done.
                case PAUSED_WITHOUT_SURFACE: {
                    return;
                }
                // Only WAITING_SURFACE_FOR_FIRST_FRAME reaches here; it seeks and sets the volume,
                // but neither branch below runs.
                default: {
                    state = this.state;
                    break;
                }
            }
        }
        // A player that lost its surface while playing at 12345 ms resumes from 12345; after
        // reset() this is 0.
        mp.seekTo(this.savedPosition);
        final float v = audible ? 1.0f : 0.0f;
        mp.setVolume(v, v);
        if (state == PlayerState.PLAYING) {
            mp.start();
            this.cache.startTracking();
            return;
        }
        if (state == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            this.handler.post(new PrepareNotifier(this));
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        final int position = mp.getCurrentPosition();
        synchronized(this.lock){
            this.savedPosition = position;
            this.state = PlayerState.COMPLETE;
        }
        this.cache.stopTracking();
        this.cache.flushTracking();
        // COMPLETE is set first, so if releasing the surface reaches releasePlayer, the state
        // stays COMPLETE.
        this.loader.releaseSurface();
        this.handler.post(new CompleteNotifier(this));
    }

    /**
     * Drops the current MediaPlayer and moves the state to its no-player counterpart. First-frame
     * states go to WAITING_SURFACE_FOR_FIRST_FRAME, playing states to WAITING_SURFACE_FOR_PLAYING
     * and paused states to PAUSED_WITHOUT_SURFACE; INITIALIZED, COMPLETE and ERROR stay.
     */
    public final void releasePlayer() {
        MediaPlayer mp;
        PlayerState previousState;
        synchronized(this.lock){
            mp = this.mediaPlayer;
            previousState = this.state;
            this.mediaPlayer = null;
            switch (this.state) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                }
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING: {
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                }
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER: {
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                }
                case ERROR:
                case COMPLETE:
                case INITIALIZED: {
                    break;
                }
            }
        }
        if (mp == null) {
            return;
        }
        int position = 0;
        // Only a playing player's position is read; other states keep the saved position they
        // already hold.
        if (previousState == PlayerState.PLAYING) {
            position = mp.getCurrentPosition();
        }
        mp.setSurface(null);
        mp.reset();
        mp.release();
        // The next prepared player seeks here and, from WAITING_SURFACE_FOR_PLAYING, resumes
        // playing.
        if (previousState == PlayerState.PLAYING) {
            synchronized(this.lock){
                this.savedPosition = position;
            }
        }
    }

    public static MoviePlayer.MoviePlayerCallbacks getCallbacks(VideoPlayer player) {
        return player.callbacks;
    }
}
