/*
 * Mutable state of one track: its playback phase, starting at WAITING_METADATA, its input buffer
 * and output, and video and audio sample queues. Mp4Extractor holds each queue's own lock object
 * whenever it adds or removes samples.
 */
package app.media.mp4.decoder;

import app.ad.sdk.core.result.SampleBuffer;

import java.util.ArrayDeque;

public class TrackState {

    enum PlaybackState {
        WAITING_METADATA,
        RECEIVED_METADATA,
        ERROR;
    }

    public PlaybackState playbackState = PlaybackState.WAITING_METADATA;

    public Object videoLock = new Object();

    public ArrayDeque<Sample> videoQueue = new ArrayDeque<>();

    public Object audioLock = new Object();

    public ArrayDeque<Sample> audioQueue = new ArrayDeque<>();

    public SampleSource boxReader;

    public boolean hasFormat;

    public SampleBuffer inputBuffer;

    public TrackOutput output;

}
