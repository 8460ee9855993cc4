/*
 * Consumer run by the CallbackTask that SampleRenderer.postRender posts when the decoder receives
 * its first non-empty output; it moves a preparing, sound-enabled reader to playing, stops its
 * clock and notifies the player.
 */
package media.audio.sink;

import app.ad.MoviePlayerImpl;
import app.ad.error.callback.Consumer;
import app.media.mp4.decoder.TrackReader;
import app.media.mp4.decoder.TrackReader.ReaderState;

public class ReadyCallback implements Consumer {

    public final SampleRenderer renderer;

    public ReadyCallback(SampleRenderer renderer){
        this.renderer = renderer;
    }

    @Override
    public void accept(Object object) {

        final TrackReader stream = (TrackReader)object;
        // Other states, such as INIT_ENABLED after a pause released the decoder, are left
        // untouched.
        if (stream.readerState == ReaderState.PREPARING_ENABLED) {

            stream.readerState = ReaderState.PLAYING_ENABLED;
            //  update the clock playing status
            stream.clock.stop();
            //  delivering a notification to the player
            ((MoviePlayerImpl) SampleRenderer.getCallback(renderer)).notifyPlayer();
        }

    }

}
