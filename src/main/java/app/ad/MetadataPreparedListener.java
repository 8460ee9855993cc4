/*
 * Finishes player setup once track metadata is ready. It runs only in WAITING_METADATA, moves the
 * player to FIRST_FRAME_RENDERING, starts the audio decoder and, when a video format is present,
 * the video decoder, then adds the track's duration to the player's total.
 */
package app.ad;

import app.media.mp4.decoder.PlayerState;
import app.media.mp4.decoder.TrackReader;

import android.media.MediaFormat;

import app.ad.error.callback.Consumer;

public class MetadataPreparedListener implements Consumer {
    public final int durationMs;
    public final MediaFormat videoFormat;
    public final MoviePlayerImpl player;
    public final MediaFormat audioFormat;

    public MetadataPreparedListener(MoviePlayerImpl player, int durationMs, MediaFormat audioFormat, MediaFormat videoFormat) {
        this.player = player;
        this.durationMs = durationMs;
        this.audioFormat = audioFormat;
        this.videoFormat = videoFormat;
    }

    @Override
    public void accept(Object obj) {
        TrackReader trackReader = (TrackReader) obj;
        // In any other state, the call returns before touching the state or the decoders.
        if (this.player.state != PlayerState.WAITING_METADATA) {
            String.format("onMetaDataPrepared unexpected state: %s", new Object[]{this.player.state.toString()});
            return;
        }
        this.player.state = PlayerState.FIRST_FRAME_RENDERING;
        this.player.audioRenderer.createDecoder(trackReader, this.audioFormat);
        // The video output is started: the surface it asks for gets the first frame rendered.
        this.player.playbackController.ensureSurface();
        // hasVideo records whether a video format exists, and only in that case is a video decoder
        // started.
        MoviePlayerImpl.getBufferState(this.player).hasVideo = this.videoFormat != null;
        if (this.videoFormat != null) {
            this.player.videoRenderer.startDecoder(trackReader, this.videoFormat);
        }
        MoviePlayerImpl player = this.player;
        // Durations accumulate: a total of 5,000,000 us plus a track of 3,000,000 us gives
        // 8,000,000 us.
        MoviePlayerImpl.setDurationUs(player, MoviePlayerImpl.getDurationUs(player) + trackReader.durationUs);
    }
}
