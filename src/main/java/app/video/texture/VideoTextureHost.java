/*
 * Owns a TextureView and turns its SurfaceTexture lifecycle into surface ready and released
 * notifications for one listener. Texture callbacks and public methods update shared state under
 * one lock, then post the listener calls to the main thread outside it. ensureSurface requests a
 * surface; with no texture yet, the request waits until onSurfaceTextureAvailable fulfils it.
 * releaseSurface and texture destruction hand the old Surface to a runnable that notifies the
 * listener and releases it.
 */
package app.video.texture;

import app.ad.Logger;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

public class VideoTextureHost implements TextureView.SurfaceTextureListener {

    public interface SurfaceListener {

        void onSurfaceReleased();

        void onSurfaceReady(Surface surface);

        /**
         * The texture was destroyed; by default handled as a release.
         */
        default void onSurfaceDestroyed() {
            onSurfaceReleased();
        }
    }

    public final String tag = VideoTextureHost.class.getName() + System.identityHashCode(this);

    public final TextureView textureView;

    public final Logger errorReporter;

    public final Handler mainHandler;

    public SurfaceTexture surfaceTexture;

    public Surface surface;

    public SurfaceListener surfaceListener;

    /**
     * Guards surfaceTexture, surface, surfaceListener and surfaceAvailablePending, which both the
     * texture callbacks and callers of the public methods touch.
     */
    public final Object lock = new Object();

    /**
     * Set when ensureSurface found no texture; the next onSurfaceTextureAvailable then delivers
     * the new surface to the listener.
     */
    public boolean surfaceAvailablePending = false;

    public VideoTextureHost(Context context, Logger errorReporter) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.errorReporter = errorReporter;
        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A Surface is created for every new texture, but the listener is told only when a request
        // was pending. Throwables are reported rather than passed back to the view.
        try {
            Surface _surface;
            SurfaceListener _surfaceListener;
            boolean _surfaceAvailablePending;
            synchronized (this.lock) {
                this.surfaceTexture = surfaceTexture;
                this.surface = new Surface(this.surfaceTexture);
                _surface = this.surface;
                _surfaceAvailablePending = this.surfaceAvailablePending;
                this.surfaceAvailablePending = false;
                _surfaceListener = this.surfaceListener;
            }
            // Posted outside the lock, on the main thread, with values copied while the lock was
            // held.
            if (_surfaceListener != null && _surfaceAvailablePending) {
                this.mainHandler.post(new SurfaceAvailableRunnable(this, _surfaceListener, _surface));
            }
        } catch (Throwable throwable) {
            this.errorReporter.error(throwable);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            Surface staleSurface;
            SurfaceListener _surfaceListener;
            synchronized (this.lock) {
                // A callback for a texture other than the current one changes nothing.
                if (this.surfaceTexture != surfaceTexture) return true;
                this.surfaceTexture = null;
                if (this.surface == null) return true; // Already released.
                staleSurface = this.surface;
                this.surface = null;
                _surfaceListener = this.surfaceListener;
            }
            mainHandler.post(new SurfaceDestroyedRunnable(this, _surfaceListener, staleSurface));
        } catch (Throwable t) {
            errorReporter.error(t);
        }
        return true; // destroyed, can release now.
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Example: a view 0 pixels wide makes createBitmap throw an IllegalArgumentException, which is
     * returned as the other-exception failure; a null from getBitmap is reported as an unavailable
     * surface.
     */
    public Result<Bitmap> takeScreenshot() {
        synchronized (this.lock) {
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(this.textureView.getWidth(), this.textureView.getHeight(), Bitmap.Config.RGB_565);
                bitmap = this.textureView.getBitmap(bitmap);
            } catch (OutOfMemoryError outOfMemoryError) {
                return Result.failure(new ErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY, null, outOfMemoryError));
            } catch (Exception exception) {
                return Result.failure(new ErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION, null, exception));
            }
            if (bitmap != null) return Result.success(bitmap);
            return Result.failure(new ErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
        }
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        synchronized (this.lock) {
            // Changing the listener cancels any surface request still waiting for a texture.
            this.surfaceAvailablePending = false;
            this.surfaceListener = surfaceListener;
        }
    }

    /**
     * Only the Surface is dropped; the texture stays, so a later ensureSurface can build a new
     * Surface from it.
     */
    public void releaseSurface() {
        Surface staleSurface;
        SurfaceListener _surfaceListener;
        synchronized (this.lock) {
            if (this.surface == null) return; // Already released.
            staleSurface = this.surface;
            this.surface = null;
            _surfaceListener = this.surfaceListener;
        }
        this.mainHandler.post(new SurfaceReleaseRunnable(this, _surfaceListener, staleSurface));
    }

    /**
     * An existing surface is announced again, a missing one is created from the current texture,
     * and with no texture the request is left pending. The ready callback is posted only when a
     * listener is set, but the surface is created either way.
     */
    public void ensureSurface() {
        Surface _surface;
        SurfaceListener _surfaceListener;
        synchronized (this.lock) {
            if (this.surface != null) {
                this.surfaceAvailablePending = false;
            } else {
                if (this.surfaceTexture == null) {
                    this.surfaceAvailablePending = true;
                    return; // Wait for onSurfaceTextureAvailable
                }
                this.surfaceAvailablePending = false;
                this.surface = new Surface(this.surfaceTexture);
            }
            _surface = this.surface;
            _surfaceListener = this.surfaceListener;
        }
        if (_surfaceListener != null) {
            this.mainHandler.post(new SurfaceReadyRunnable(this, _surfaceListener, _surface));
        }
    }
}
