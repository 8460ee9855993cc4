package app.ad.error.ui;

import app.ad.error.model.AdResource;
import app.ad.error.resource.ImageLoader;
import app.ad.view.AdLayout;
import app.video.texture.VideoTextureHost;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.five_corp.ad.MoviePlayer;

/**
 * What a movie player holds besides its decoder: the audio focus while it plays, the surface of
 * its texture view, and the clock of the time actually played. Both player kinds drive it; the
 * surface is released on handler (the main thread) once a stalled player has let go.
 */
public class PlayerHelper {
    /** Implemented by the view that owns the player. */
    public interface PlayerCallbacks {
    }

    public final VideoTextureHost textureHost;
    public final Handler handler;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private final Object lock = new Object();
    private boolean focusHeld = false;
    private long trackingSince = -1;
    /** Time played in ms, up to the last stop or flush of the tracking clock. */
    public volatile long playedMs = 0;

    /** adLayout is the ad layout of the owning view; the movie's texture view is added to it. */
    public PlayerHelper(Context context, PlayerCallbacks playerCallbacks, MoviePlayer.MoviePlayerCallbacks movieCallbacks,
            AdLayout adLayout, ImageLoader imageLoader, AdResource source, VideoTextureHost textureHost) {
        this.textureHost = textureHost;
        adLayout.addView(textureHost.textureView);
        this.handler = new Handler(Looper.getMainLooper());
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // The ad keeps playing; its sound follows the mute setting, not the focus.
            }
        };
    }

    /** Takes the audio focus for the time of playback. */
    @SuppressWarnings("deprecation")
    public void acquire() {
        synchronized (lock) {
            if (focusHeld || audioManager == null) {
                return;
            }
            focusHeld = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /** Gives the audio focus back. */
    @SuppressWarnings("deprecation")
    public void release() {
        synchronized (lock) {
            if (!focusHeld) {
                return;
            }
            audioManager.abandonAudioFocus(focusListener);
            focusHeld = false;
        }
    }

    /** Lets the texture view drop its surface; a resumed player asks for a new one. */
    public void releaseSurface() {
        textureHost.releaseSurface();
    }

    public void start() {
        startTracking();
    }

    public void stop() {
        stopTracking();
    }

    public void pause() {
        stopTracking();
    }

    public void suspend() {
        stopTracking();
    }

    public void reset() {
        resetTracking();
    }

    public void startTracking() {
        synchronized (lock) {
            if (trackingSince < 0) {
                trackingSince = SystemClock.elapsedRealtime();
            }
        }
    }

    public void stopTracking() {
        synchronized (lock) {
            flushLocked();
            trackingSince = -1;
        }
    }

    /** Adds the time played since the last start or flush to playedMs, and keeps tracking. */
    public void flushTracking() {
        synchronized (lock) {
            flushLocked();
        }
    }

    public void resetTracking() {
        synchronized (lock) {
            playedMs = 0;
            if (trackingSince >= 0) {
                trackingSince = SystemClock.elapsedRealtime();
            }
        }
    }

    private void flushLocked() {
        if (trackingSince >= 0) {
            long now = SystemClock.elapsedRealtime();
            playedMs += now - trackingSince;
            trackingSince = now;
        }
    }
}
