/*
 * Runs after the host has dropped a surface whose texture was destroyed: it tells the listener, if
 * there is one, and then releases the surface.
 */
package app.video.texture;

import android.view.Surface;

public class SurfaceDestroyedRunnable implements Runnable {

    public final VideoTextureHost.SurfaceListener surfaceListener;
    public final Surface surface;

    public SurfaceDestroyedRunnable(VideoTextureHost host, VideoTextureHost.SurfaceListener listener, Surface surface) {
        this.surfaceListener = listener;
        this.surface = surface;
    }

    @Override
    public void run() {
        if (this.surfaceListener != null) {
            this.surfaceListener.onSurfaceDestroyed();
        }
        this.surface.release();
    }
}
