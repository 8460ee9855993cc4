package media.audio.sink;

import app.ad.MoviePlayerImpl;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.PlaybackClock;
import app.media.mp4.decoder.Sample;
import app.media.mp4.decoder.TrackReader;
import app.media.mp4.decoder.TrackReader.ReaderState;
import media.codec.wrapper.AsyncCodecWrapper;
import media.codec.wrapper.SyncCodecWrapper;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.Iterator;

/**
 * Drives the audio playback of a {@link TrackReader}: it moves the reader through its states,
 * creates and releases its {@link Decoder} and hands the decoded samples over to the audio sink.
 */
public class SampleRenderer implements Decoder.Owner {

    /**
     * The host notified about errors and about the readiness of the {@link TrackReader} playback.
     */
    public interface RendererHost {
    }

    private static final String TAG = SampleRenderer.class.getName();

    public final Handler handler;
    /**
     * The {@link TrackReader} belonging to this {@link SampleRenderer}.
     */
    public final TrackReader stream;
    /**
     * The {@link RendererHost} instance which is notified about errors and about the encapsulated {@link TrackReader}
     * playback readiness.
     */
    public final RendererHost callback;

    /**
     * Creates a new {@link SampleRenderer} for this {@link TrackReader} which works with the following {@link Looper}.
     *
     * @param looper the looper on which the rendering tasks are posted.
     * @param stream the input samples {@link TrackReader}.
     * @param callback the host notified about readiness and errors.
     */
    public SampleRenderer(Looper looper, TrackReader stream, RendererHost callback){
        // Decoders created by this renderer use the same looper, and postRender() posts its ready
        // callback here.
        handler = new Handler(looper);
        this.stream = stream;
        this.callback = callback;
    }

    public void createDecoder(TrackReader stream, MediaFormat mediaFormat){

        // Acts only on a reader without a decoder, so a second call while one exists is ignored.
        if( stream.readerState != ReaderState.INIT_SOUND_TRACK_LESS){
            return;
        }

        //  the new decoder starts enabled or disabled according to the reader's flag.
        stream.readerState = stream.soundEnabled ? ReaderState.INIT_ENABLED
                                                : ReaderState.INIT_DISABLED ;

        //  creating the decoder for the sound track.
        stream.audioDecoder = new Decoder(      mediaFormat,
                                                                    handler.getLooper(),
                                                                    this
                                            );
    }

    public void releaseDecoder(TrackReader stream){

        // Only these states own a decoder; the sound-track-less states fall through untouched.
        switch(stream.readerState){

            case INIT_ENABLED:
            case PREPARING_ENABLED:
            case PLAYING_ENABLED:
            case INIT_DISABLED:
            case PLAYING_DISABLED:
                //  releasing the decoder, free all of its asset, pending or waiting.
                stream.audioDecoder.release();

                // Dropping the reference makes the reader go back to createDecoder() for a new
                // one.
                stream.audioDecoder = null;
                //  the reader has no sound track decoder anymore
                stream.readerState = ReaderState.INIT_SOUND_TRACK_LESS;
                break;
            default:
                break;
        }

    }

    /**
     * Moves each state to its enabled counterpart; a disabled reader that was already playing
     * prepares its decoder again.
     */
    public void startPlayback(TrackReader stream){

        switch(stream.readerState){

            case PLAYING_SOUND_TRACK_LESS:
            case PLAYING_ENABLED:
                //  delivering a notification to the player:
                //  this stream is ready to be played.
                ((MoviePlayerImpl) callback).notifyPlayer();
                break;
            case PLAYING_DISABLED:
                stream.readerState = ReaderState.PREPARING_ENABLED;
                prepareDecoder(stream);
                break;
            case INIT_DISABLED:
                stream.readerState = ReaderState.INIT_ENABLED;
                break;
            default:
                //  no-op
                break;
        }

    }

    /**
     * Maps each playing state back to its INIT counterpart. Releasing the decoder resets it to
     * INIT (unless in error), so a later resume can build a new codec.
     */
    public void pausePlayback(TrackReader stream){

        ReaderState updatedState;

        switch(stream.readerState){

            case PLAYING_SOUND_TRACK_LESS:
                updatedState = ReaderState.INIT_SOUND_TRACK_LESS;
                break;
            case PLAYING_DISABLED:
                updatedState = ReaderState.INIT_DISABLED;
                break;
            case PREPARING_ENABLED:
            case PLAYING_ENABLED:
                stream.audioDecoder.release();
                updatedState = ReaderState.INIT_ENABLED;
                break;
            default:
                return;
        }

        stream.readerState = updatedState;
    }

    public void stopPlayback(TrackReader stream){

        switch(stream.readerState){
            // Not started yet, so only the flag changes and the player is not notified.
            case INIT_ENABLED:
                stream.readerState = ReaderState.INIT_DISABLED;
                return;
            case PREPARING_ENABLED:
            case PLAYING_ENABLED:
                stream.readerState = ReaderState.PLAYING_DISABLED;
                // Stops the playback clock that prepareDecoder() enabled.
                stream.clock.running = false;
                stream.audioDecoder.release();
                break;
            case PLAYING_SOUND_TRACK_LESS:
            case PLAYING_DISABLED:
                break;
            default:
                return;
        }

        ((MoviePlayerImpl) callback).notifyPlayer();
    }

    public void resumePlayback(TrackReader stream){

        ReaderState updatedState;

        switch(stream.readerState){

            case INIT_SOUND_TRACK_LESS:
                updatedState = ReaderState.PLAYING_SOUND_TRACK_LESS;
                break;
            // No notification here: the player is notified by ReadyCallback once the decoder
            // yields its first output.
            case INIT_ENABLED:
                stream.readerState = ReaderState.PREPARING_ENABLED;
                prepareDecoder(stream);
                return;
            case INIT_DISABLED:
                updatedState = ReaderState.PLAYING_DISABLED;
                break;
            default:
                return;
        }

        stream.readerState = updatedState;
        ((MoviePlayerImpl) callback).notifyPlayer();
    }

    /**
     * Rewinds the sample queues to the reader position, restarts the clock there, then builds
     * codec and sink if the decoder is in INIT.
     */
    public final void prepareDecoder(final TrackReader stream){

        //  moving back to the pending queue the already queued samples
        //  whose time stamp is not before the reader position.
        SampleQueue input = stream.audioQueue;
        long position = stream.position;
        // Samples at or after the position go back in order. E.g. decoded [0, 20, 40, 60] with
        // position 30 moves 40 and 60 to the front of pending; 0 and 20 are dropped by the clear
        // below.
        while (!input.decodedSamples.isEmpty() && position <= input.decodedSamples.peekLast().timeUs) {
            input.pendingSamples.addFirst(input.decodedSamples.pollLast());
        }
        input.decodedSamples.clear();

        //  playback start position is, by default, the reader position
        long sampleTimeUS = !input.pendingSamples.isEmpty() ? input.pendingSamples.peekFirst().timeUs : position;

        // The clock restarts from the first sample the codec will receive, with zero elapsed time.
        PlaybackClock clock = stream.clock;
        clock.running = true;
        clock.startTime = sampleTimeUS;
        clock.elapsedTime = 0L;
        clock.firstTick = true;

        Decoder decoder = stream.audioDecoder;
        // The queues and clock are reset even when the decoder is not in INIT; only the codec and
        // sink creation require it.
        if (decoder.state != Decoder.DecoderState.INIT) {
            return;
        }

        decoder.state = Decoder.DecoderState.PREPARING;
        // Zero keeps every output in the pending queue until renderUntil() sets a real render
        // time.
        decoder.renderTimeUs = 0L;
        decoder.pending.clear();

        final String mime = decoder.format.getString(MediaFormat.KEY_MIME);
        //  creating a new media codec
        final MediaCodec codec;
        // On a creation failure the error goes to the host and no wrapper or sink is built.
        try{

            codec = MediaCodec.createDecoderByType(mime);
        }catch (IOException ioError){

            Decoder.Owner owner = decoder.owner;
            final ErrorInfo error = new ErrorInfo(
                                                        AdErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                                                        null,
                                                        ioError
                                                    );
            ((MoviePlayerImpl) ((SampleRenderer) owner).callback).reportError(error);
            return;
        }

        // The asynchronous MediaCodec callback API exists from Lollipop (API 21); older devices
        // use the synchronous wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            decoder.codecWrapper = new AsyncCodecWrapper(codec, decoder, decoder.looper);
        }else {

            decoder.codecWrapper = new SyncCodecWrapper(codec, decoder, decoder.looper);
        }

        decoder.codecWrapper.configure(decoder.format, null);

        //  creating the sink receiving the decoded buffers
        decoder.sinkListener = new AudioTrackSink(decoder);
        MediaFormat format = decoder.format;
        AudioTrackSink sink = (AudioTrackSink) decoder.sinkListener;
        // The sink is new, so it is in INIT; its handler thread is started here and the format is
        // posted first, ahead of any write on that thread.
        if (sink.state == AudioTrackSink.SinkState.INIT) {
            //  starting the worker thread feeding the audio track
            sink.handlerThread = new HandlerThread(sink.tag);
            sink.handlerThread.start();
            sink.handler = new Handler(sink.handlerThread.getLooper());
            sink.state = AudioTrackSink.SinkState.PLAYING;
            sink.handler.post(new FormatTask(sink, format));
        }
    }

    /**
     * Trims the queues to the given time, then, for a playing enabled reader, writes to the sink
     * every pending output earlier than one second after it.
     */
    public void renderUntil(final TrackReader stream, final long timestampUS){

        if(stream.readerState != ReaderState.INIT_SOUND_TRACK_LESS) {
            //  dropping the queued samples whose time stamp is less than the given one,
            //  keeping the last one before it.
            SampleQueue input = stream.audioQueue;
            Iterator<Sample> decodedIterator = input.decodedSamples.iterator();
            int pendingBefore = 0;
            int decodedBefore = 0;
            // Counts the leading queued samples earlier than the timestamp.
            while (decodedIterator.hasNext() && decodedIterator.next().timeUs < timestampUS) {
                decodedBefore++;
            }
            if (decodedBefore != input.decodedSamples.size()) {
                // Keeps the last sample before the timestamp. E.g. decoded [0, 10, 20, 30] at 25
                // counts 3 and drops 2, leaving [20, 30]; a count of 0 drops nothing.
                while (--decodedBefore > 0) {
                    input.decodedSamples.pollFirst();
                }
            } else {
                Iterator<Sample> pendingIterator = input.pendingSamples.iterator();
                while (pendingIterator.hasNext() && pendingIterator.next().timeUs < timestampUS) {
                    pendingBefore++;
                }
                // Everything is earlier than the timestamp, so both queues are emptied.
                if (pendingBefore == input.pendingSamples.size()) {
                    input.decodedSamples.clear();
                    input.pendingSamples.clear();
                } else if (pendingBefore == 0) {
                    // The first pending sample is already at or after the timestamp, so only the
                    // last decoded one is kept.
                    while (input.decodedSamples.size() > 1) {
                        input.decodedSamples.pollFirst();
                    }
                } else {
                    input.decodedSamples.clear();
                    // The decoded samples are all earlier; the last pending one before the
                    // timestamp is kept.
                    while (--pendingBefore > 0) {
                        input.pendingSamples.pollFirst();
                    }
                }
            }
        }

        if (stream.readerState == ReaderState.PLAYING_ENABLED) {
            Decoder decoder = stream.audioDecoder;
            Decoder.DecoderState decoderState = decoder.state;
            if (decoderState == Decoder.DecoderState.READY || decoderState == Decoder.DecoderState.PLAYING) {

                // The first render call moves a READY decoder to PLAYING.
                decoder.state = Decoder.DecoderState.PLAYING;
                // Outputs up to one second ahead are written. E.g. a timestamp of 5_000_000 gives
                // a render time of 6_000_000.
                decoder.renderTimeUs = timestampUS + (long) 1e6;

                //  writing to the sink all the pending outputs
                //  whose time stamp is before the render time.
                while( !decoder.pending.isEmpty() ) {

                    Decoder.PendingOutput firstReady = decoder.pending.peekFirst();
                    // A format change gets -1, so it is always below the render time and is
                    // flushed in queue order.
                    long bufferTimeStampUS = firstReady.type == Decoder.OutputType.OUTPUT_FORMAT_CHANGE
                                                    ?
                                             -1L
                                                    :
                                             firstReady.buffer.info.presentationTimeUs;

                    // Stops at the first output beyond the render window, keeping the rest in
                    // order for a later call.
                    if( bufferTimeStampUS >= decoder.renderTimeUs){
                        return;
                    }

                    Decoder.PendingOutput written = decoder.pending.pollFirst();
                    if( written.type == Decoder.OutputType.OUTPUT_FORMAT_CHANGE){

                        ((AudioTrackSink) decoder.sinkListener).postFormat(written.format);
                    }else {

                        // The copy also releases the codec's output buffer.
                        byte[] rawData = decoder.copyOutputBytes(written.buffer);
                        ((AudioTrackSink) decoder.sinkListener).writeAsync(rawData);
                    }
                }
            }
        }

    }

    /**
     * Called by the decoder on its first output; ReadyCallback runs on this renderer's looper and
     * switches the reader to playing.
     */
    public void postRender(){

        //  creating a new callback to execute
        //  when the decoding is completed.
        ReadyCallback readyCallback = new ReadyCallback(this);
        //  executing the task in the renderer thread.
        handler.post( new CallbackTask(this, readyCallback) );
    }

    public static TrackReader getStream(SampleRenderer renderer){
        return renderer.stream;
    }

    public static RendererHost getCallback(SampleRenderer renderer){
        return renderer.callback;
    }

}
