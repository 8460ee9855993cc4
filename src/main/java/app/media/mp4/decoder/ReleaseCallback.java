/*
 * Tears down a track. It stops the output's file stream mediator when there is one and removes
 * every pending callback and message from the player's handler. It then clears the handler and the
 * state on the player.
 */
package app.media.mp4.decoder;

import app.ad.error.callback.Consumer;

public class ReleaseCallback implements Consumer {

    public final Mp4Extractor player;

    public ReleaseCallback(Mp4Extractor player) {
        this.player = player;
    }

    @Override
    public void accept(Object o) {
        TrackOutput output = ((TrackState) o).output;
        if (output != null) {
            ((FileStreamMediator) output).stop();
        }
        Mp4Extractor.getHandler(player).removeCallbacksAndMessages(null);
        Mp4Extractor.setHandler(player, null);
        Mp4Extractor.setState(player, null);
    }
}
