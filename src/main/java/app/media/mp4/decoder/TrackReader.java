/*
 * Holds playback-side state for one movie: the audio and video sample queues given at
 * construction, a reader state that starts at INIT_SOUND_TRACK_LESS, a new PlaybackClock and the
 * current position. reset only zeroes position; readerState, the clock and every other field keep
 * their values.
 */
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
    public final SampleQueue audioQueue;
    public final app.player.render.SampleQueue videoQueue;

    public ReaderState readerState;

    public DecoderSession videoSession;

    public Decoder audioDecoder;

    public PlaybackClock clock;

    public long position;

    public boolean soundEnabled;

    public boolean hasVideo;

    public long durationUs;

    public TrackReader(SampleQueue audioQueue, app.player.render.SampleQueue videoQueue) {
        readerState = TrackReader.ReaderState.INIT_SOUND_TRACK_LESS;
        clock = new PlaybackClock();
        this.audioQueue = audioQueue;
        this.videoQueue = videoQueue;
    }

    /**
     * Rewinds the reader to the start of the movie.
     */
    public void reset() {
        position = 0L;
    }
}
