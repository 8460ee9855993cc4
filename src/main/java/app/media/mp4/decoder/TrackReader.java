package app.media.mp4.decoder;

import app.player.render.DecoderSession;
import app.media.mp4.decoder.render.SampleQueue;
import app.media.mp4.decoder.sink.OutputQueue;
import app.media.mp4.decoder.sink.SinkDecoder;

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
    public final OutputQueue output;

    public ReaderState readerState;

    public DecoderSession currentChunk;

    public SinkDecoder currentSample;

    public PlaybackClock parser;

    public long position;

    public boolean endOfStream;

    public TrackReader(SampleQueue input, OutputQueue output) {
        readerState = TrackReader.ReaderState.INIT_SOUND_TRACK_LESS;
        parser = new PlaybackClock();
        this.input = input;
        this.output = output;
    }
}
