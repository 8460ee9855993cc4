/*
 * Frame-rendered listener that keeps a reference-counted reader; its constructor calls retain on
 * that reader twice, taking two references at once.
 */
package app.media.mp4.decoder;

import app.media.result.RefCounter;

public class BufferedReaderHandle extends PlayerEvents.FrameRenderedEvent.Listener {
    public final RefCounter reader;

    public BufferedReaderHandle(PlayerEvents.FrameRenderedEvent bufferConnection, RefCounter reader) {
        super();
        this.reader = reader;
        this.reader.retain();
        this.reader.retain();
    }
}
