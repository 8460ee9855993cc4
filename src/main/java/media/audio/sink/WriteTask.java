package media.audio.sink;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import android.media.AudioTrack;

/**
 * A simple {@link Runnable} writing a chunk of decoded audio data into the {@link AudioTrack} of a sink.
 */
public class WriteTask implements Runnable {

    public final AudioTrackSink sink;

    /**
     * The bytes to be written into the sink's audio track.
     */
    public final byte[] data;

    /**
     * Creates a new {@link WriteTask} writing the given data into the sink's {@link AudioTrack}.
     */
    public WriteTask(AudioTrackSink sink, byte[] data){
        super();
        this.sink = sink;
        this.data = data;
    }

    @Override
    public void run(){

        // Writes are dropped once the sink left PLAYING or before it has a track, e.g. tasks still
        // queued behind a release.
        if(AudioTrackSink.getState(sink) != AudioTrackSink.SinkState.PLAYING || AudioTrackSink.getAudioTrack(sink) ==null) {
            return;
        }
        final AudioTrack audioTrack = AudioTrackSink.getAudioTrack(sink);

        // In MODE_STREAM this byte[] write blocks until the data is queued, which paces the sink
        // thread to playback.
        final int result =  audioTrack.write(data, 0, data.length);
        //  mapping the write error codes to playback errors
        switch (result) {

            case AudioTrack.ERROR_DEAD_OBJECT:
                // reportError() forwards only the sink's first error to the decoder.
                AudioTrackSink.reportError(this.sink, new ErrorInfo(
                        AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_DEAD_OBJECT));
                break;

            case AudioTrack.ERROR_INVALID_OPERATION:
                AudioTrackSink.reportError(this.sink, new ErrorInfo(
                        AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_INVALID_OPERATION));
                break;

            case AudioTrack.ERROR_BAD_VALUE:
                AudioTrackSink.reportError(this.sink, new ErrorInfo(
                        AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_BAD_VALUE));
                break;

            case AudioTrack.ERROR:
                AudioTrackSink.reportError(this.sink, new ErrorInfo(
                        AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR));
                break;

            default:
                break;
        }
    }

}
