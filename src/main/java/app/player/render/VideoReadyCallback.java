/*
 * Forwards a video-ready signal: the value accept receives is ignored, and the renderer's event
 * sink is told through notifyVideoReady.
 */
package app.player.render;

import app.ad.MoviePlayerImpl;
import app.ad.error.callback.Consumer;

public class VideoReadyCallback implements Consumer {
    public final VideoRenderer renderer;

    public VideoReadyCallback(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The event sink must be a MoviePlayerImpl, otherwise the cast throws ClassCastException.
     */
    @Override
    public void accept(Object o) {
        ((MoviePlayerImpl) VideoRenderer.getEventSink(renderer)).notifyVideoReady();
    }
}
