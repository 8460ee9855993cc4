/*
 * Starts the file stream mediator behind the given track state's output.
 */
package app.media.mp4.decoder;

import app.ad.error.callback.Consumer;

public class RenderStopCallback implements Consumer {

    public RenderStopCallback(Mp4Extractor extractor) {
    }

    @Override
    public void accept(Object o) {
        ((FileStreamMediator) ((TrackState) o).output).start();
    }
}
