/*
 * Runs on the sink thread when the decoder reports a new output format, and swaps the sink's
 * AudioTrack for a playing one built for that format. It reads the rate, channel count and PCM
 * encoding, maps the count to an output mask and sizes the buffer with getMinBufferSize. It then
 * stops and releases the old track, and creates, starts and installs the new one. Each checked
 * failure goes to AudioTrackSink.reportError and ends the task without installing a track.
 */
package media.audio.sink;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;

/**
 * A {@link Runnable} run on the sink thread, replacing the sink's {@link AudioTrack} with a new
 * playing one matching the decoder's output format.
 */
public class FormatTask implements Runnable {

    /**
     * The sink whose track this task replaces. Its state, its track and its error reporting are
     * all reached through AudioTrackSink's static helpers.
     */
    public final AudioTrackSink sink;

    /**
     * The decoder output format: sample rate, channel count and, when present, the PCM encoding.
     */
    public final MediaFormat format;

    public FormatTask(AudioTrackSink sink, MediaFormat format){
        super();
        this.sink = sink;
        this.format = format;
    }

    @Override
    public void run(){

        // A format arriving after a release or an error is dropped.
        if(AudioTrackSink.getState(sink) != AudioTrackSink.SinkState.PLAYING) {
            return;
        }

        // getInteger throws if the key is absent, so sample rate and channel count must be
        // present. Only the encoding has a fallback.
        final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Without a pcm-encoding key, the output is taken as 16-bit PCM.
        final int encoding = format.containsKey("pcm-encoding")
                                    ? format.getInteger("pcm-encoding")
                                    : AudioFormat.ENCODING_PCM_16BIT;
        final int channelConfig;
        // 6 channels map to 5.1 and 8 to 7.1. Any count without a case, such as 3 or 5, falls back
        // to CHANNEL_OUT_DEFAULT.
        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 6:
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 8:
                channelConfig = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                break;
            default:
                channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
                break;
        }

        // Checked before the old track is touched, so a rejected format leaves the current track
        // in place. An invalid combination returns ERROR_BAD_VALUE, and a failed platform query
        // returns ERROR.
        final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            AudioTrackSink.reportError(this.sink, new ErrorInfo(
                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR_BAD_VALUE));
            return;
        }
        if (bufferSize == AudioTrack.ERROR) {
            AudioTrackSink.reportError(this.sink, new ErrorInfo(
                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR));
            return;
        }

        //  the previous track, if any, is replaced by the new one
        AudioTrackSink.stopAndRelease(sink);

        // The old track has already been released above, so any failure from here on is reported
        // without restoring it.
        final AudioTrack audioTrack;
        try {
            audioTrack = AudioTrackSink.createAudioTrack(sink, sampleRate, channelConfig, encoding, bufferSize);
        } catch (Exception createFailed) {
            AudioTrackSink.reportError(this.sink, new ErrorInfo(
                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_CREATE_FAILED, null, createFailed));
            return;
        }
        // A track can be constructed yet left uninitialized. It is released at once because it is
        // never handed to the sink.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            AudioTrackSink.reportError(this.sink, new ErrorInfo(
                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_CREATE_FAILED));
            return;
        }
        audioTrack.setPlaybackPositionUpdateListener(AudioTrackSink.NO_OP_LISTENER);

        try {
            // play throws IllegalStateException on a track that is not initialized properly. The
            // new track is released in that case for the same reason as above.
            audioTrack.play();
        } catch (IllegalStateException playFailed) {
            audioTrack.release();
            AudioTrackSink.reportError(this.sink, new ErrorInfo(
                    AdErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_PLAY_FAILED, null, playFailed));
            return;
        }
        // A track is installed only after creation, initialization and play have all succeeded.
        AudioTrackSink.setAudioTrack(sink, audioTrack);
    }

}
