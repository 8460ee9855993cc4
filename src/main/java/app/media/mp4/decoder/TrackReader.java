package app.media.mp4.decoder;

import app.player.render.DecoderSession;
import media.audio.sink.SampleQueue;
import media.audio.sink.Decoder;

public class TrackReader {
    public enum ReaderState {
        INIT_SOUND_TRACK_LESS,
        PLAYING_SOUND_TRACK_LESS,
        INIT_ENABLED,
        PREPARING_ENABLED,
        PLAYING_ENABLED,
        INIT_DISABLED,
        PLAYING_DISABLED,
    }
    public final SampleQueue input;
    public final app.player.render.SampleQueue output;

    public ReaderState readerState;

    public DecoderSession currentChunk;

    public Decoder currentSample;

    public PlaybackClock parser;

    public long position;

    public boolean endOfStream;

    public boolean hasVideo;

    public long durationUs;

    public TrackReader(SampleQueue input, app.player.render.SampleQueue output) {
        readerState = TrackReader.ReaderState.INIT_SOUND_TRACK_LESS;
        parser = new PlaybackClock();
        this.input = input;
        this.output = output;
    }

    /**
     * Rewinds the reader to the start of the movie.
     */
    public void reset() {
        position = 0L;
    }
}
