/*
 * Turns a progressively loaded MP4 stream into queued video and audio samples for a player. Entry
 * points such as prepareAsync, startDecoding, onSampleData, scheduleReset and postError do no work
 * themselves: they wrap a callback in an ExceptionReportingTask and post it to the handler, so a
 * post made while the handler is null is silently dropped. parseTrackMetadata scans top-level
 * boxes and can resume across calls until the movie box is buffered, then builds the sample tables
 * and the AVC and AAC formats and reports them to the listener. readSamples fills the queues in
 * the shared TrackState and the poll methods drain them, so output stops when queues pass 50
 * samples and restarts when one falls below 3. Once a track is in ERROR, later errors are not
 * reported again and polling returns null.
 */
package app.media.mp4.decoder;

import app.ad.Logger;
import app.ad.MoviePlayerImpl;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;
import app.ad.error.resource.CachedResource;
import app.ad.sdk.core.result.SampleBuffer;
import a.b.a.a.result.Result;
import app.cache.movie.download.MovieResourceCacheManager;
import app.util.text.StringUtil;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* Extractor that handles MP4 video stream
*
*/
public class Mp4Extractor implements TrackOutput.OutputListener,SampleReaderMarker {


    private static final String TAG = Mp4Extractor.class.getName();

    public final Logger logger;
    public final CachedResource bufferPool;
    public final AdContent sampleReader;
    public final MovieResourceCacheManager chunkSource;
    /**
     * Cast to MoviePlayerImpl wherever it is notified, so the callback passed in must be that
     * class or the first notification throws a ClassCastException.
     */
    public final SampleReaderMarker.SampleReaderCallback listener;
    public final Looper looper;
    /**
     * Null until setHandler assigns it; every post checks it first and does nothing while it is
     * null.
     */
    public Handler handler;

    /**
     * The one TrackState used by the queue and poll methods, read there without a null check, so
     * it must be set before samples are queued or polled.
     */
    public TrackState state;


    public Mp4Extractor(Logger logger, CachedResource bufferPool,
                        AdContent sampleReader, MovieResourceCacheManager chunkSource,
                        SampleReaderMarker.SampleReaderCallback listener, Looper looper) {
        this.logger = logger;
        this.bufferPool = bufferPool;
        this.sampleReader = sampleReader;
        this.chunkSource = chunkSource;
        this.listener = listener;
        this.looper = looper;
    }

    /**
     * Static forwarders take the extractor as an explicit argument and expose its fields and
     * steps; the setters return the value they store, so they can be used inline.
     */
    public static TrackState getState(Mp4Extractor mp4Extractor) {
        return mp4Extractor.state;
    }

    public static TrackState setState(Mp4Extractor mp4Extractor, TrackState state) {
        mp4Extractor.state = state;
        return state;
    }

    public static Handler setHandler(Mp4Extractor mp4Extractor, Handler handler) {
        mp4Extractor.handler = handler;
        return handler;
    }

    public static void seekTrackTo(Mp4Extractor mp4Extractor, TrackState renderer, int offset) {
        mp4Extractor.seekTo(renderer, offset);
    }

    public static void markTrackError(Mp4Extractor mp4Extractor, TrackState renderer, ErrorInfo error) {
        mp4Extractor.markError(renderer, error);
    }

    public static Logger getLogger(Mp4Extractor mp4Extractor) {
        return mp4Extractor.logger;
    }

    public static void parseTrackMetadataOf(Mp4Extractor mp4Extractor, TrackState renderer) {
        mp4Extractor.parseTrackMetadata(renderer);
    }

    public static Handler getHandler(Mp4Extractor mp4Extractor) {
        return mp4Extractor.handler;
    }

    public static void readSamplesOf(Mp4Extractor mp4Extractor, TrackState renderer) {
        mp4Extractor.readSamples(renderer);
    }

    /**
     * Posts to the end of the handler queue. With no handler nothing is posted, and an
     * IllegalStateException from posting is swallowed, so the caller cannot tell whether the task
     * was queued.
     */
    public final void runOnHandler(Consumer<TrackState> callback) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        try {
            handler.post(new ExceptionReportingTask(this, callback));
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void prepareAsync() {
        runOnHandler(new RenderStopCallback(this));
    }

    /**
     * Only the first error counts: once the track is in ERROR, later calls return early, so the
     * listener hears of one failure until the state changes. ERROR also makes both poll methods
     * return null.
     */
    public final void markError(TrackState renderer, ErrorInfo error) {
        if (renderer.playbackState == TrackState.PlaybackState.ERROR) {
            return;
        }
        renderer.playbackState = TrackState.PlaybackState.ERROR;
        ((MoviePlayerImpl) listener).onError(error);
    }

    /**
     * Defers handling to a DataLoadedCallback on the handler, passing the array reference itself
     * together with its offsets and size.
     */
    public void onSampleData(TrackOutput output, byte[] data, int offsetInData, int size, int offsetInFile) {
        runOnHandler(new DataLoadedCallback(this, output, size, offsetInData, offsetInFile, data));
    }

    /**
     * Appends the samples to the video queue.
     *
     * @param samples The new samples to be stored.
     * @return True if the queue now holds more than 50 samples, false otherwise.
     */
    public final boolean queueVideoSamples(List<Sample> samples) {
        // State is read once, so the lock and the queue both come from the same TrackState for the
        // whole call.
        TrackState trackState = state;
        boolean queueWasEmpty = false;
        boolean queueOverflow = false;
        synchronized (trackState.videoLock) {
            int initialSize = trackState.videoQueue.size();
            int maybeNewSize = initialSize + samples.size();
            // True only when the queue goes from empty to non-empty, e.g. 0 queued plus 2
            // arriving; an empty batch into an empty queue stays false and sends no notification.
            queueWasEmpty = initialSize < 1 && maybeNewSize >= 1;
            // Overflow is only a signal: 48 queued plus 5 arriving gives 53 > 50 and returns true,
            // yet all 5 are still appended below.
            if (maybeNewSize > 50) {
                queueOverflow = true;
            }
            for (Sample sample : samples) {
                trackState.videoQueue.addLast(sample);
            }
        }

        // Runs after the synchronized block, so the listener is never called while the queue lock
        // is held.
        if (queueWasEmpty) {
            // The queue has just become non-empty.
            ((MoviePlayerImpl) listener).notifyVideoSamplesQueued();
        }
        return queueOverflow;
    }

    /**
     * Appends the samples to the audio queue.
     *
     * @param samples The new samples to be stored.
     * @return True if the queue now holds more than 50 samples, false otherwise.
     */
    public final boolean queueAudioSamples(List<Sample> samples) {
        // Mirrors queueVideoSamples but with the audio lock and queue, the audio notification and
        // the same 50-sample threshold.
        TrackState trackState = state;
        boolean queueWasEmpty = false;
        boolean queueOverflow = false;
        synchronized (trackState.audioLock) {
            int initialSize = trackState.audioQueue.size();
            int maybeNewSize = initialSize + samples.size();
            queueWasEmpty = initialSize < 1 && maybeNewSize >= 1;
            if (maybeNewSize > 50) {
                queueOverflow = true;
            }
            for (Sample sample : samples) {
                trackState.audioQueue.addLast(sample);
            }
        }

        if (queueWasEmpty) {
            // The queue has just become non-empty.
            ((MoviePlayerImpl) listener).notifyAudioSamplesQueued();
        }
        return queueOverflow;
    }

    /**
     * Reading goes through the SampleTableReader, so boxReader must be one; the queue methods then
     * use the extractor's state field, not the renderer passed in.
     */
    public final void readSamples(TrackState renderer) {
        // Parse the received data and store the samples.
        Result result =
                ((SampleTableReader) renderer.boxReader).readNextSample(renderer.inputBuffer);
        if (result.succeeded) {
            SampleSource.SamplePair pair = (SampleSource.SamplePair) result.value;

            // Video is always queued, and its overflow flag is the starting value.
            boolean queuesFull = queueVideoSamples(pair.videoSamples);
            // With audio, &= keeps the flag true only if both queues overflow: video at 53 and
            // audio at 20 gives false, so output keeps running. Without an audio format, video
            // alone decides. The audio call is made even when video did not overflow, because the
            // right side of &= is always evaluated.
            if (renderer.hasFormat) {
                queuesFull &= queueAudioSamples(pair.audioSamples);
            }

            if (queuesFull) {
                // Every queue in use is over its limit.
                ((FileStreamMediator) renderer.output).stop();
            }

        } else {
            // The reader's failure goes through markError, so it is reported only if the track is
            // not already in ERROR.
            markError(renderer, result.error);
        }
    }

    /**
     * Meant to be called repeatedly as data arrives: the box parser and its state stay on the
     * reader between calls, so each call resumes where the last one ran out of bytes. boxReader
     * must be both a SampleTableReader and a MediaFormatSampleReader, because it is cast to each.
     */
    public final void parseTrackMetadata(TrackState renderer) {
        // Check if the metadata has been received yet. If not, parse the movie box from the input.
        SampleTableReader reader = (SampleTableReader) renderer.boxReader;
        SampleBuffer input = renderer.inputBuffer;
        MediaFormat audioFormat = null;
        boolean hasMetadata;
        if (!reader.metadataParsed) {
            if (reader.boxParser == null) {
                // Built once, over the input buffer of that moment; it keeps reading that buffer
                // until it is cleared below, even if seekTo later replaces renderer.inputBuffer.
                reader.boxParser = new Boxes.MovieBoxParser(input, reader.logger);
            }
            Boxes.MovieBoxParser parser = reader.boxParser;
            if (parser.movieBox == null) {
                // Read box headers until the movie box is complete or more data is needed.
                parse:
                while (true) {
                    // Each state first checks that enough bytes lie between position and
                    // maxPosition and leaves the loop without consuming anything if not, so a
                    // field is never half read.
                    switch (parser.state) {
                        case BeforeBox: {
                            // headerSize restarts at each box and grows as header fields are read:
                            // 8 for size and type, 16 with a 64-bit size, plus 16 more for a uuid
                            // user type.
                            parser.headerSize = 0L;
                            SampleBuffer data = parser.input;
                            if (data.maxPosition < data.position + 4) {
                                break parse;
                            }
                            parser.size = Boxes.toUnsigned(data.readInt());
                            parser.state = Boxes.MovieBoxParser.State.AfterSize;
                            parser.headerSize += 4L;
                            break;
                        }
                        case AfterSize: {
                            SampleBuffer data = parser.input;
                            if (data.maxPosition < data.position + 4) {
                                break parse;
                            }
                            data.read(parser.type);
                            parser.state = Boxes.MovieBoxParser.State.AfterType;
                            parser.headerSize += 4L;
                            break;
                        }
                        case AfterType: {
                            long size = parser.size;
                            // A size of 0 leaves the loop for this call without reaching InBox,
                            // with the state already moved past the extended size.
                            if (size == 0L) {
                                parser.state = Boxes.MovieBoxParser.State.AfterExtendedSze;
                                break parse;
                            }
                            if (size == 1L) {
                                // A size of 1 means a 64-bit size follows the type.
                                SampleBuffer data = parser.input;
                                if (data.maxPosition < data.position + 8) {
                                    break parse;
                                }
                                parser.size = data.readLong();
                                parser.state = Boxes.MovieBoxParser.State.AfterExtendedSze;
                                parser.headerSize += 8L;
                            } else {
                                parser.state = Boxes.MovieBoxParser.State.AfterExtendedSze;
                            }
                            break;
                        }
                        case AfterExtendedSze: {
                            // Only a uuid box carries a user type; parser.userType's length sets
                            // how many bytes must be buffered, while 16 is added to headerSize.
                            if (Arrays.equals(parser.type, Boxes.Box.uuidType())) {
                                SampleBuffer data = parser.input;
                                int limit = data.maxPosition;
                                int position = data.position;
                                byte[] userType = parser.userType;
                                if (limit < position + userType.length) {
                                    break parse;
                                }
                                data.read(userType);
                                parser.state = Boxes.MovieBoxParser.State.InBox;
                                parser.headerSize += 16L;
                            } else {
                                parser.state = Boxes.MovieBoxParser.State.InBox;
                            }
                            break;
                        }
                        case InBox: {
                            // Position already sits past the header, so the end is position plus
                            // size minus headerSize: a 100-byte box whose 8-byte header ended at
                            // position 8 ends at 100.
                            long boxEndPosition = parser.input.position + parser.size - parser.headerSize;
                            // Rejects a size too small to hold its own header and any end beyond
                            // int range, since buffer positions are ints; the error goes through
                            // markError and the scan stops.
                            if (parser.size < parser.headerSize || boxEndPosition > Integer.MAX_VALUE) {
                                parser.logger.error(Boxes.TAG, "Invalid box size");
                                markError(renderer, new ErrorInfo(AdErrorCode.MOVIE_FILE_PARSE_ERROR, "Invalid box size"));
                                break parse;
                            }
                            int boxEnd = (int) boxEndPosition;
                            // The movie box is parsed only once its last byte is buffered, and the
                            // loop ends whether parsing succeeds or throws.
                            if (Arrays.equals(parser.type, Boxes.Box.typeOf(Boxes.MovieBox.class))) {
                                SampleBuffer data = parser.input;
                                if (data.maxPosition < boxEnd) {
                                    break parse;
                                }
                                try {
                                    parser.movieBox = (Boxes.MovieBox) Boxes.parse(data, parser.size, parser.type,
                                            parser.userType, (int) parser.headerSize, parser.logger);
                                } catch (Boxes.ParseException exception) {
                                    parser.logger.error(Boxes.TAG,
                                            StringUtil.newBuilder("Ad parse error ").append(exception.getMessage()).toString());
                                    // After a failure movieBox stays null, so the check below
                                    // finds no metadata.
                                    markError(renderer, new ErrorInfo(AdErrorCode.MOVIE_FILE_PARSE_ERROR, null, exception));
                                }
                                break parse;
                            }
                            // Skip every box other than the movie box.
                            SampleBuffer data = parser.input;
                            // Skipping also waits until the whole box is buffered, so a large box
                            // before the movie box must be fully loaded before the scan moves past
                            // it.
                            if (data.maxPosition < boxEnd) {
                                break parse;
                            }
                            data.setPosition(boxEnd);
                            parser.state = Boxes.MovieBoxParser.State.BeforeBox;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // No movie box yet means no metadata, and the method must run again once more data has
            // arrived.
            if (reader.metadataParsed || reader.boxParser.movieBox == null) {
                hasMetadata = false;
            } else {
                // Walks the movie box for duration, tracks, sample tables and codec configs; any
                // missing required box leaves the labelled block with boxesFilled still false.
                reader.movieBox = reader.boxParser.movieBox;
                Boxes.MovieBox movieBox = reader.movieBox;
                boolean boxesFilled = false;
                fill:
                if (movieBox != null) {
                    Boxes.MovieHeaderBox movieHeader =
                            SampleTableReader.findChild(movieBox, Boxes.MovieHeaderBox.class);
                    if (movieHeader == null) {
                        break fill;
                    }
                    // The header duration times 1000, divided by its timescale, computed in long
                    // and narrowed to int: 90000 at timescale 600 gives 150000 ms.
                    reader.durationMs = (int) (movieHeader.duration * 1000L / movieHeader.timescale);
                    Boxes.Box movie = reader.movieBox;
                    // Only direct children of the movie box that are TrackBox instances are
                    // collected.
                    List<Boxes.TrackBox> trackBoxes = new ArrayList<>();
                    for (Boxes.Box child : movie.children) {
                        if (Boxes.TrackBox.class.isInstance(child)) {
                            trackBoxes.add((Boxes.TrackBox) child);
                        }
                    }
                    // A track missing its media or handler box aborts the whole fill, not just
                    // that track. Tracks whose handler is neither vide nor soun add nothing, and a
                    // later matching track overwrites the table and config of an earlier one.
                    for (Boxes.TrackBox track : trackBoxes) {
                        Boxes.MediaBox media = SampleTableReader.findChild(track, Boxes.MediaBox.class);
                        if (media == null) {
                            break fill;
                        }
                        Boxes.MediaHeaderBox mediaHeader =
                                SampleTableReader.findChild(media, Boxes.MediaHeaderBox.class);
                        Boxes.HandlerBox handlerBox = SampleTableReader.findChild(media, Boxes.HandlerBox.class);
                        if (handlerBox == null) {
                            break fill;
                        }
                        if (Arrays.equals(handlerBox.handlerType, "vide".getBytes())) {
                            Boxes.MediaInformationBox mediaInfo =
                                    SampleTableReader.findChild(media, Boxes.MediaInformationBox.class);
                            if (mediaInfo == null) {
                                break fill;
                            }
                            Boxes.SampleTableBox sampleTable =
                                    SampleTableReader.findChild(mediaInfo, Boxes.SampleTableBox.class);
                            if (mediaHeader == null) {
                                break fill;
                            }
                            reader.videoSampleTable =
                                    new SampleTableReader.SampleTable(mediaHeader.timescale, sampleTable, reader.logger);
                            Boxes.SampleDescriptionBox sampleDescription =
                                    SampleTableReader.findChild(sampleTable, Boxes.SampleDescriptionBox.class);
                            if (sampleDescription == null) {
                                break fill;
                            }
                            Boxes.VisualSampleEntry visualEntry =
                                    SampleTableReader.findChild(sampleDescription, Boxes.AvcSampleEntry.class);
                            if (visualEntry == null) {
                                break fill;
                            }
                            Boxes.AvcConfigurationBox avcConfig =
                                    SampleTableReader.findChild(visualEntry, Boxes.AvcConfigurationBox.class);
                            if (avcConfig == null) {
                                break fill;
                            }
                            // Prefix the parameter sets with an Annex B start code.
                            ByteBuffer sps = ByteBuffer.allocate(avcConfig.sequenceParameterSets[0].length + 4);
                            sps.put(new byte[]{0, 0, 0, 1});
                            // Only the first SPS and PPS are used; each buffer is 4 bytes longer
                            // than its set, so a 20-byte SPS gives a 24-byte buffer, rewound to
                            // position 0 before use.
                            sps.put(avcConfig.sequenceParameterSets[0]);
                            ((Buffer) sps).rewind();
                            ByteBuffer pps = ByteBuffer.allocate(avcConfig.pictureParameterSets[0].length + 4);
                            pps.put(new byte[]{0, 0, 0, 1});
                            pps.put(avcConfig.pictureParameterSets[0]);
                            ((Buffer) pps).rewind();
                            reader.videoConfig = new VideoConfig(visualEntry.width, visualEntry.height, sps, pps,
                                    avcConfig.profile, avcConfig.level);
                        }
                        if (Arrays.equals(handlerBox.handlerType, "soun".getBytes())) {
                            Boxes.MediaInformationBox mediaInfo =
                                    SampleTableReader.findChild(media, Boxes.MediaInformationBox.class);
                            if (mediaInfo == null) {
                                break fill;
                            }
                            Boxes.SampleTableBox sampleTable =
                                    SampleTableReader.findChild(mediaInfo, Boxes.SampleTableBox.class);
                            if (mediaHeader == null) {
                                break fill;
                            }
                            reader.audioSampleTable =
                                    new SampleTableReader.SampleTable(mediaHeader.timescale, sampleTable, reader.logger);
                            Boxes.SampleDescriptionBox sampleDescription =
                                    SampleTableReader.findChild(sampleTable, Boxes.SampleDescriptionBox.class);
                            if (sampleDescription == null) {
                                break fill;
                            }
                            Boxes.AudioSampleEntry audioEntry =
                                    SampleTableReader.findChild(sampleDescription, Boxes.Mp4aSampleEntry.class);
                            if (audioEntry == null) {
                                break fill;
                            }
                            Boxes.EsdsBox esds = SampleTableReader.findChild(audioEntry, Boxes.EsdsBox.class);
                            if (esds == null) {
                                break fill;
                            }
                            Boxes.EsdsBox.EsDescriptor descriptor =
                                    SampleTableReader.findChild(esds.descriptors, Boxes.EsdsBox.EsDescriptor.class);
                            if (descriptor == null) {
                                break fill;
                            }
                            Boxes.EsdsBox.DecoderSpecificInfo specificInfo =
                                    SampleTableReader.findChild(descriptor, Boxes.EsdsBox.DecoderSpecificInfo.class);
                            if (specificInfo == null) {
                                break fill;
                            }
                            // Wraps the decoder-specific info bytes without copying them; they
                            // become csd-0 of the audio format built below.
                            reader.audioConfig = new AudioConfig(audioEntry.sampleRate, audioEntry.channelCount,
                                    ByteBuffer.wrap(specificInfo.data));
                        }
                    }
                    // Reached only when every track passed its checks.
                    boxesFilled = true;
                }
                if (!boxesFilled) {
                    reader.logger.error(SampleTableReader.TAG, "Cannot fill often used boxes");
                    // Incomplete metadata is thrown as a RuntimeException, not passed to
                    // markError, so it leaves this method and the parser is not cleared.
                    throw new RuntimeException();
                }
                // With the parser dropped and metadataParsed set, later calls skip the scan and go
                // straight to building formats.
                reader.boxParser = null;
                reader.metadataParsed = true;
                hasMetadata = true;
            }
        } else {
            // Metadata was parsed before: formats are reused or built and reported to the listener
            // again on every call.
            hasMetadata = true;
        }
        if (hasMetadata) {
            // Save metadata and build the formats from the parsed configurations.
            renderer.playbackState = TrackState.PlaybackState.RECEIVED_METADATA;
            SampleSource source = renderer.boxReader;
            int durationMs = ((SampleTableReader) source).durationMs;
            MediaFormatSampleReader formatReader = (MediaFormatSampleReader) source;
            MediaFormat videoFormat;
            // Each MediaFormat is built once and cached on the reader, so repeated calls hand the
            // listener the same object; with no video config the video format stays null.
            if (formatReader.videoFormat == null) {
                VideoConfig videoConfig = formatReader.videoConfig;
                if (videoConfig == null) {
                    videoFormat = null;
                } else {
                    // For video/avc, csd-0 and csd-1 carry the start-code-prefixed SPS and PPS
                    // built during the fill.
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoConfig.width, videoConfig.height);
                    format.setByteBuffer("csd-0", videoConfig.sps);
                    format.setByteBuffer("csd-1", videoConfig.pps);
                    format.setInteger("profile", videoConfig.profile);
                    format.setInteger("level", videoConfig.level);
                    formatReader.videoFormat = format;
                    videoFormat = formatReader.videoFormat;
                }
            } else {
                videoFormat = formatReader.videoFormat;
            }
            MediaFormatSampleReader audioReader = (MediaFormatSampleReader) renderer.boxReader;
            // The audio format follows the same build-once rule; for audio/mp4a-latm the
            // decoder-specific info is passed as csd-0.
            if (audioReader.audioFormat == null) {
                AudioConfig audioConfig = audioReader.audioConfig;
                if (audioConfig != null) {
                    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",
                            audioConfig.sampleRate, audioConfig.channelCount);
                    format.setByteBuffer("csd-0", audioConfig.codecSpecificData);
                    audioReader.audioFormat = format;
                    audioFormat = audioReader.audioFormat;
                }
            } else {
                audioFormat = audioReader.audioFormat;
            }
            // Set before the listener is notified; readSamples uses it to decide whether to queue
            // audio, and it is false when no audio config was found.
            renderer.hasFormat = audioFormat != null;
            ((MoviePlayerImpl) listener).onMetadataPrepared(durationMs, audioFormat, videoFormat);
        }
    }

    /**
     * Starts loading afresh from offset: a new input buffer and FileStreamMediator replace the old
     * ones, which are not stopped here, and the sample queues keep their contents. A failed
     * prepare is reported through markError.
     */
    public final void seekTo(TrackState renderer, int offset) {
        renderer.inputBuffer = new SampleBuffer(offset);
        renderer.output = new FileStreamMediator(bufferPool, sampleReader, this, chunkSource);
        Result result = ((FileStreamMediator) renderer.output).prepare(offset);
        if (!result.succeeded) {
            markError(renderer, result.error);
        }
    }

    public void startDecoding() {
        runOnHandler(new MetadataLoadedCallback(this));
    }

    /**
     * Returns null before metadata, after an error, or when the queue is empty; otherwise the
     * oldest queued sample.
     */
    public Sample pollVideoSample() {
        TrackState trackState = state;
        if (trackState.playbackState != TrackState.PlaybackState.RECEIVED_METADATA) {
            return null;
        }
        Sample sample = null;
        int remainingSize = 0;
        synchronized (trackState.videoLock) {
            ArrayDeque<Sample> samples = trackState.videoQueue;
            if (!samples.isEmpty()) {
                sample = samples.pollFirst();
            }
            // Read under the lock right after the removal: with 3 queued, one poll leaves 2 and
            // requests start, which also happens when the queue was already empty.
            remainingSize = samples.size();
        }
        // The queue is running low, ask for more data.
        if (remainingSize < 3) {
            ((FileStreamMediator) trackState.output).start();
        }
        return sample;
    }

    /**
     * Mirrors pollVideoSample with the audio lock and queue and the same refill threshold of 3.
     */
    public Sample pollAudioSample() {
        TrackState trackState = state;
        if (trackState.playbackState != TrackState.PlaybackState.RECEIVED_METADATA) {
            return null;
        }
        Sample sample = null;
        int remainingSize = 0;
        synchronized (trackState.audioLock) {
            ArrayDeque<Sample> samples = trackState.audioQueue;
            if (!samples.isEmpty()) {
                sample = samples.pollFirst();
            }
            remainingSize = samples.size();
        }
        // The queue is running low, ask for more data.
        if (remainingSize < 3) {
            ((FileStreamMediator) trackState.output).start();
        }
        return sample;
    }

    @Override
    public void scheduleReset() {
        // Posted at the front of the handler queue, so the release runs before callbacks already
        // waiting; with no handler nothing is posted.
        if (this.handler == null) {
            return;
        }
        ReleaseCallback releaseCallback = new ReleaseCallback(this);
        Handler handler = this.handler;
        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new ExceptionReportingTask(this, releaseCallback));
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void postError(ErrorInfo error) {
        // Also jumps the queue, so the error is handled before pending callbacks; unlike
        // scheduleReset, it builds the callback before checking the handler.
        LoadErrorCallback errorCallback = new LoadErrorCallback(this, error);
        Handler handler = this.handler;
        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new ExceptionReportingTask(this, errorCallback));
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
