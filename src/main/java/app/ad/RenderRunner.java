/*
 * Runnable that refreshes a VideoAdView each time it runs.
 */
package app.ad;

public class RenderRunner implements Runnable {

    public final VideoAdView renderer;

    public RenderRunner(VideoAdView renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.refresh();
    }
}
