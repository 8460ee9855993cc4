package media.audio.sink;

import app.ad.MoviePlayerImpl;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.Sample;
import media.codec.wrapper.CodecWrapper;
import media.codec.wrapper.IndexedBuffer;
import media.codec.wrapper.OutputBufferRecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A simple encapsulation of a {@link MediaCodec} decoding the samples of an audio track.
 * <p>
 * It feeds the codec with the samples queued in its owner's {@link SampleQueue} and forwards
 * the decoded data, or the output format changes, to an {@link AudioTrackSink} for playback.
 * Outputs coming after the current render time are kept in a pending queue.
 */
public class Decoder implements CodecWrapper.CodecCallback, DecoderHost.Listener {

    /**
     * A simple enum standing for the current decoder phase.
     */
    enum DecoderState {

        /**
         * INIT to PREPARING (prepareDecoder), READY (first non-empty output), PLAYING
         * (renderUntil). Errors lead to ERROR; release turns ERROR into ERROR_RELEASED and any
         * other state into INIT.
         */
        INIT, PREPARING, READY, PLAYING, ERROR, ERROR_RELEASED
    }

    /**
     * The owner notified by this decoder.
     */
    interface Owner {


    }

    private static final String TAG = Decoder.class.getName();

    /**
     * The owner host of this decoder.
     */
    public final Owner owner;
    /**
     * The looper to be used by this decoder.
     */
    public final Looper looper;

    /**
     * The {@link MediaFormat} describing the samples to be decoded.
     */
    public MediaFormat format;
    /**
     * The controller to be used for codec operation.
     */
    public CodecWrapper codecWrapper;
    /**
     * The {@link AudioTrackSink} component in charge of the audio samples playback.
     */
    public DecoderHost sinkListener;
    /**
     * The current decoder phase.
     */
    public DecoderState state;

    /**
     * Outputs waiting for the render time, in arrival order; once one waits, later outputs queue
     * behind it.
     */
    public final Deque<PendingOutput> pending;

    /**
     * Outputs with an earlier presentation time go straight to the sink.
     */
    public long renderTimeUs;

    enum OutputType {OUTPUT_BUFFER, OUTPUT_FORMAT_CHANGE}

    class PendingOutput {

        public OutputType type;

        public OutputBufferRecord buffer;

        public MediaFormat format;

        public PendingOutput(OutputType type, OutputBufferRecord buffer, MediaFormat format){

            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }
    }

    /**
     * Creates a new {@link Decoder} for the samples described by the given format.
     *
     * @param format the {@link MediaFormat} describing how the samples are encoded.
     * @param looper the looper to be used by this {@link Decoder}.
     * @param callbackOwner the object which will receive the notifications from this {@link Decoder}.
     */
    public Decoder(MediaFormat format, Looper looper, Owner callbackOwner){
        this.format = format;
        this.state = DecoderState.INIT;
        this.looper = looper;
        this.owner = callbackOwner;
        this.pending = new ArrayDeque<>();
    }

    public void release(){

        final DecoderState current = this.state;
        // Repeated calls are no-ops: INIT has nothing to free and ERROR_RELEASED was already
        // released.
        if(current == DecoderState.INIT || current == DecoderState.ERROR_RELEASED){
            return;
        }

        //  updating the decoder status down to the correct substate in the release chain
        if(current == DecoderState.ERROR){
            this.state = DecoderState.ERROR_RELEASED;
        }else{
            this.state = DecoderState.INIT;
        }

        if(codecWrapper != null){
            codecWrapper.release();
            codecWrapper = null;
        }
        if(sinkListener != null) {
            //  cleaning the asset used to play the decoded samples, stale or pending.
            AudioTrackSink sink = (AudioTrackSink) sinkListener;
            Handler sinkHandler = sink.handler;
            if (sinkHandler != null) {
                // Put at the front so the release runs before writes already queued on the sink
                // thread.
                sinkHandler.postAtFrontOfQueue(new ReleaseTask(sink));
            }
            sinkListener = null;
        }
        pending.clear();
    }

    public void onCodecError(DecoderHost host, ErrorInfo reportedError) {

        // Only the first error is reported; later ones are dropped until the decoder is rebuilt.
        if( state == DecoderState.ERROR
                ||
            state == DecoderState.ERROR_RELEASED){

            return;
        }

        state = DecoderState.ERROR;
        ((MoviePlayerImpl) ((SampleRenderer) this.owner).callback).reportError(reportedError);
    }

    @Override
    public void onError(CodecWrapper wrapper, ErrorInfo reportedError) {

        if( state == DecoderState.ERROR
                ||
            state == DecoderState.ERROR_RELEASED){

            return;
        }

        // Codec errors are wrapped in an audio renderer error before reaching the host.
        state = DecoderState.ERROR;
        final Owner errorHandler = this.owner;
        final ErrorInfo wrapperError = new ErrorInfo(
                                                    AdErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR,
                                                    null,
                                                    null,
                                                    reportedError
                                                );
        ((MoviePlayerImpl) ((SampleRenderer) errorHandler).callback).reportError(wrapperError);

    }

    @Override
    public boolean onInputBufferReady(CodecWrapper wrapper, IndexedBuffer inputBuffer) {

        // Callbacks from a wrapper other than the current one are ignored, so a released codec
        // cannot feed or drain this decoder.
        if( state == DecoderState.INIT
                ||
            state == DecoderState.ERROR
                ||
            state == DecoderState.ERROR_RELEASED
                ||
            codecWrapper != wrapper){

            return false;
        }

        final SampleQueue input = ((SampleRenderer) this.owner).stream.audioQueue;
        final Sample sample = input.pendingSamples.pollFirst();

        if( sample != null){

            // Moved to the decoded queue before queuing, so prepareDecoder() can give it back if
            // playback restarts.
            input.decodedSamples.addLast(sample);
        }

        if( sample != null ){
            final ByteBuffer dstBuffer = inputBuffer.buffer;
            ((Buffer) dstBuffer).rewind();
            // Writes from the buffer start, then rewinds so the codec reads from position 0.
            // Returns false when no sample is pending.
            dstBuffer.put(sample.data, sample.offset, sample.size);
            ((Buffer) dstBuffer).rewind();
            codecWrapper.queueInputBuffer(inputBuffer, sample, sample.size);
            return true;
        }

        return false;
    }

    @Override
    public void onOutputBufferAvailable(CodecWrapper wrapper, OutputBufferRecord outputBuffer) {

        if( state == DecoderState.INIT
                ||
            state == DecoderState.ERROR
                ||
            state == DecoderState.ERROR_RELEASED
                ||
            codecWrapper != wrapper){

            return;
        }

        // Empty outputs carry no audio and do not mark the decoder ready.
        if( outputBuffer.info.size == 0 ){

            // The buffer still goes back to the codec, which would otherwise run out of them.
            codecWrapper.releaseOutputBuffer(outputBuffer, false /* render*/);
            return;
        }

        boolean ready = state == DecoderState.PREPARING;

        if (ready) {

            state = DecoderState.READY;
        }

        // Written directly only when nothing is pending, so outputs reach the sink in decode
        // order.
        if( pending.isEmpty() && outputBuffer.info.presentationTimeUs < renderTimeUs){

            //  the buffer is before the render time: writing it right away
            byte[] rawData = copyOutputBytes(outputBuffer);
            AudioTrackSink sink = (AudioTrackSink) sinkListener;
            sink.handler.post(new WriteTask(sink, rawData));
        }else{

            pending.addLast( new PendingOutput(OutputType.OUTPUT_BUFFER, outputBuffer, null) );
        }

        // The ready callback is posted after the first output has been handled.
        if (ready) {

            ((SampleRenderer) owner).postRender();
        }
    }

    /**
     * Copies the output bytes from the codec's offset, then returns the buffer to the codec
     * without rendering; the index is not usable afterwards.
     */
    public final byte[] copyOutputBytes(OutputBufferRecord outputBuffer) {

        int bufferIndex = outputBuffer.index;
        MediaCodec.BufferInfo bufferInfo = outputBuffer.info;

        final ByteBuffer directBuffer = codecWrapper.getOutputBuffer(bufferIndex);
        ((Buffer) directBuffer).position(bufferInfo.offset);
        int size = bufferInfo.size;
        byte[] rawData = new byte[size];
        directBuffer.get(rawData, 0, size);
        codecWrapper.releaseOutputBuffer(outputBuffer, false /* render*/);

        return rawData;
    }

    @Override
    public void onOutputFormatChanged(CodecWrapper wrapper, MediaFormat codecFormat) {

        if( state == DecoderState.INIT
                ||
            state == DecoderState.ERROR
                ||
            state == DecoderState.ERROR_RELEASED
                ||
            codecWrapper != wrapper){

            return;
        }

        // Same ordering rule as buffers: a format change waits behind pending outputs.
        if( pending.isEmpty() ){

            AudioTrackSink sink = (AudioTrackSink) sinkListener;
            sink.handler.post(new FormatTask(sink, codecFormat));
        }else{

            pending.addLast( new PendingOutput(OutputType.OUTPUT_FORMAT_CHANGE, null, codecFormat) );
        }
    }

}
