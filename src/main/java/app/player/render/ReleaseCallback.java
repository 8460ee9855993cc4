package app.player.render;

import app.ad.MoviePlayerImpl;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.TrackReader;

public class ReleaseCallback implements Consumer {
    public final VideoRenderer renderer;

    public ReleaseCallback(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void accept(Object o) {
        TrackReader trackReader = (TrackReader) o;
        ((MoviePlayerImpl) VideoRenderer.getEventSink(renderer)).notifyVideoReady();
    }
}
