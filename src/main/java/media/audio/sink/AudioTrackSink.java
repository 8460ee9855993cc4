package media.audio.sink;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A simple wrapper of an {@link AudioTrack} playing the decoded audio data on its own worker thread.
 */
public class AudioTrackSink implements DecoderHost {

    /**
     * One stateless no-op listener shared by all sinks.
     */
    public static final AudioTrack.OnPlaybackPositionUpdateListener NO_OP_LISTENER = new PositionListener();

    /**
     * INIT until prepareDecoder() starts the thread, PLAYING afterwards; the error states keep
     * only the first error and record that it was released.
     */
    enum SinkState {INIT, PLAYING, ERROR, ERROR_RELEASED}

    /**
     * The sink's handler thread, running the {@link #handler}.
     */
    public HandlerThread handlerThread;
    /**
     * The handler using the {@link #handlerThread}'s {@link HandlerThread#getLooper()}
     * for sending a new {@link WriteTask} or a {@link ReleaseTask}.
     */
    public Handler handler;
    /**
     * The {@link AudioTrack} instance being the actual audio data playback manager.
     */
    public AudioTrack audioTrack;
    /**
     * The audio sink's tag, also used as name of its handler thread.
     */
    public final String tag = AudioTrackSink.class.getName() + System.identityHashCode(this);

    public final DecoderHost.Listener listener;
    /**
     * The current phase of this sink.
     */
    public SinkState state;

    public AudioTrackSink(final DecoderHost.Listener listener){
        this.listener = listener;
        this.state = SinkState.INIT;
    }

    /**
     * Needs the worker handler, which exists from prepareDecoder() until ReleaseTask clears it.
     */
    public void postFormat(MediaFormat mediaFormat){

        this.handler.post( new FormatTask(this, mediaFormat));
    }

    public void writeAsync(byte[] buffer){

        this.handler.post(
                new WriteTask(this, buffer)
        );
    }

    /**
     * Only the first error goes to the decoder; the listener must be a Decoder.
     */
    public static void reportError(final AudioTrackSink sink, ErrorInfo error){

        if(sink.state != SinkState.ERROR && sink.state != SinkState.ERROR_RELEASED) {

            sink.state = SinkState.ERROR;
            ((Decoder) sink.listener).onCodecError(sink, error);

        }
    }

    /**
     * Stops and releases the track; a stop failure is reported, but the track is still released
     * and the field cleared.
     */
    public static void stopAndRelease(AudioTrackSink sink){

        if (sink.audioTrack != null) {
            try {
                // stop() throws IllegalStateException on a track that was not initialized.
                sink.audioTrack.stop();
            } catch (Exception stopFailed) {
                ((Decoder) sink.listener).onCodecError(sink, new ErrorInfo(
                                                                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_STOP_FAILED,
                                                                    null,
                                                                    stopFailed)
                                           );
            }
            sink.audioTrack.release();
            sink.audioTrack = null;
        }

    }

    public static SinkState getState(AudioTrackSink sink){

        return sink.state;
    }

    public static SinkState setState(AudioTrackSink sink, SinkState state){

        sink.state = state;
        return state;
    }

    public static AudioTrack createAudioTrack(AudioTrackSink sink, int sampleRate, int channelConfig, int encoding, int bufferSize){

        return sink.createTrack(sampleRate, channelConfig, encoding, bufferSize);
    }

    public static AudioTrack setAudioTrack(AudioTrackSink sink, AudioTrack audioTrack){

        sink.audioTrack = audioTrack;
        return audioTrack;
    }

    public static Handler setHandler(AudioTrackSink sink, Handler handler){

        sink.handler = handler;
        return handler;
    }

    public static HandlerThread setHandlerThread(AudioTrackSink sink, HandlerThread handlerThread){

        sink.handlerThread = handlerThread;
        return handlerThread;
    }

    public static String getTag(AudioTrackSink sink){

        return sink.tag;
    }

    public static AudioTrack getAudioTrack(AudioTrackSink sink){

        return sink.audioTrack;
    }

    public static HandlerThread getHandlerThread(AudioTrackSink sink){

        return sink.handlerThread;
    }

    /**
     * A simple factory method which creates a new streaming music {@link AudioTrack} for the supplied arguments.
     */
    public final AudioTrack createTrack(int sampleRate, int channelConfig, int encoding, int bufferSize){

        // Streaming track on the music stream: the data arrives through write() calls, and
        // bufferSize is in bytes.
        return new AudioTrack(       AudioManager.STREAM_MUSIC,
                                    sampleRate,
                                    channelConfig,
                                    encoding,
                                    bufferSize,
                                    AudioTrack.MODE_STREAM
                             );
    }

}
