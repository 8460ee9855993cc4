/*
 * Hands a surface to the listener's onSurfaceReady; VideoTextureHost posts it to the main thread
 * when a texture arrives after a surface was requested.
 */
package app.video.texture;

import android.view.Surface;

public class SurfaceAvailableRunnable implements Runnable {

    public final VideoTextureHost.SurfaceListener surfaceListener;
    public final Surface surface;

    public SurfaceAvailableRunnable(VideoTextureHost host, VideoTextureHost.SurfaceListener listener, Surface surface) {
        this.surfaceListener = listener;
        this.surface = surface;
    }

    @Override
    public void run() {
        this.surfaceListener.onSurfaceReady(this.surface);
    }
}
