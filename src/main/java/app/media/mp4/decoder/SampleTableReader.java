/*
 * Turns MP4 sample tables into a stream of samples. A SampleTable is built per track from the
 * children of a sample table box. It maps each sample to its chunk, converts time deltas to
 * microseconds and keeps the sync sample numbers, while offsets and sizes are worked out on each
 * call. readNextSample interleaves video and audio by file offset and reads each sample whose
 * bytes are already buffered. The per-track cursors persist, so calls made as data arrives
 * continue where the last one stopped. It needs videoSampleTable set, and audioSampleTable too
 * whenever audioConfig is non-null.
 */
package app.media.mp4.decoder;

import app.ad.Logger;
import a.b.a.a.result.Result;
import app.ad.sdk.core.result.SampleBuffer;
import java.util.ArrayList;
import java.util.List;
import app.media.mp4.decoder.Boxes.Box;
import app.media.mp4.decoder.Boxes.ChunkOffset64Box;
import app.media.mp4.decoder.Boxes.ChunkOffsetBox;
import app.media.mp4.decoder.Boxes.CompactSampleSizeBox;
import app.media.mp4.decoder.Boxes.MovieBox;
import app.media.mp4.decoder.Boxes.SampleDeltaBox;
import app.media.mp4.decoder.Boxes.SampleSizeBox;
import app.media.mp4.decoder.Boxes.SampleTableContainer;
import app.media.mp4.decoder.Boxes.SyncSampleBox;
import app.media.mp4.decoder.Boxes.SampleToChunkBox;
import app.media.mp4.decoder.Boxes.TrackBox;
import app.media.mp4.decoder.Boxes.Node;

public class SampleTableReader {

    public static final String TAG = "a.b.a.a.k.a.F";

    public final Logger logger;

    /**
     * When null, audio samples are never read, even if audioSampleTable is set.
     */
    public AudioConfig audioConfig;
    public SampleTable videoSampleTable;
    public SampleTable audioSampleTable;

    /**
     * Index of the next video sample to emit; it is kept between calls so each call resumes where
     * the previous one stopped.
     */
    public int videoCursor = 0;
    /**
     * Index of the next audio sample to emit, under the same rules as videoCursor.
     */
    public int audioCursor = 0;
    public int durationMs;

    public MovieBox movieBox;
    public TrackBox trackBox;

    public VideoConfig videoConfig;

    public boolean reading = false;

    public boolean metadataParsed;
    public Boxes.MovieBoxParser boxParser;

    public SampleTableReader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads the buffered video and audio samples in file order until the next sample is not fully buffered.
     */
    public Result<SampleSource.SamplePair> readNextSample(SampleBuffer sampleBuffer) {
        List<Sample> videoSamples = new ArrayList<>();
        List<Sample> audioSamples = new ArrayList<>();

        // Each pass takes the track whose next sample starts earlier in the file; a track with no
        // samples left counts as offset Integer.MAX_VALUE.
        while (true) {
            int nextVideoOffset = Integer.MAX_VALUE;
            if (this.videoCursor < this.videoSampleTable.sampleCount) {
                nextVideoOffset = this.videoSampleTable.getSampleOffset(videoCursor);
            }
            int nextAudioOffset = Integer.MAX_VALUE;
            if (this.audioConfig != null && this.audioCursor < this.audioSampleTable.sampleCount) {
                nextAudioOffset = this.audioSampleTable.getSampleOffset(audioCursor);
            }

            // This equals nextAudioOffset, so video is taken only when it starts strictly before
            // the next audio sample.
            int nextOffset = Math.min(nextAudioOffset, Integer.MAX_VALUE);

            if (nextVideoOffset < nextOffset) {
                int videoSampleOffset = this.videoSampleTable.getSampleOffset(this.videoCursor);
                int videoSampleSize = this.videoSampleTable.getSampleSize(this.videoCursor);
                long timeUs = -1;
                if (this.videoSampleTable.sampleTimes.length > this.videoCursor) {
                    timeUs = this.videoSampleTable.sampleTimes[this.videoCursor];
                }
                int sampleFlags = this.videoSampleTable.isSyncSample(this.videoCursor);
                boolean isLastSample = this.videoCursor + 1 >= this.videoSampleTable.sampleCount;

                // A sample that is not fully buffered ends the call without moving the cursor, so
                // the next call tries it again. Example: offset 48, size 100 and maxPosition 120
                // give 148 > 120, so the samples gathered so far are returned.
                if (videoSampleOffset + videoSampleSize > sampleBuffer.maxPosition) {
                    return Result.success(new SampleSource.SamplePair(videoSamples, audioSamples));
                }

                // A failed seek or read returns only the error; samples gathered earlier in this
                // call are not returned.
                Result seekResult = sampleBuffer.seek(videoSampleOffset);
                if (!seekResult.succeeded) return Result.failure(seekResult.error);
                Result<SampleBuffer.Segment> readResult = sampleBuffer.read(videoSampleSize);
                if (!readResult.succeeded) return Result.failure(readResult.error);
                SampleBuffer.Segment segment = readResult.value;

                videoCursor++;
                videoSamples.add(new Sample(segment.data, segment.offset, videoSampleSize, timeUs, sampleFlags, isLastSample));
            } else if (nextAudioOffset < Math.min(nextVideoOffset, Integer.MAX_VALUE)) {
                int audioSampleOffset = this.audioSampleTable.getSampleOffset(this.audioCursor);
                int audioSampleSize = this.audioSampleTable.getSampleSize(this.audioCursor);
                long timeUs = -1;
                if (this.audioSampleTable.sampleTimes.length > this.audioCursor) {
                    timeUs = this.audioSampleTable.sampleTimes[this.audioCursor];
                }
                int sampleFlags = this.audioSampleTable.isSyncSample(this.audioCursor);
                boolean isLastSample = this.audioCursor + 1 >= this.audioSampleTable.sampleCount;

                if (audioSampleOffset + audioSampleSize > sampleBuffer.maxPosition) {
                    return Result.success(new SampleSource.SamplePair(videoSamples, audioSamples));
                }

                Result seekResult = sampleBuffer.seek(audioSampleOffset);
                if (!seekResult.succeeded) return Result.failure(seekResult.error);
                Result<SampleBuffer.Segment> readResult = sampleBuffer.read(audioSampleSize);
                if (!readResult.succeeded) return Result.failure(readResult.error);
                SampleBuffer.Segment segment = readResult.value;

                audioCursor++;
                audioSamples.add(new Sample(segment.data, segment.offset, audioSampleSize, timeUs, sampleFlags, isLastSample));
            } else {
                // Reached when both tracks are exhausted or when their next samples start at the
                // same offset.
                break;
            }
        }

        return Result.success(new SampleSource.SamplePair(videoSamples, audioSamples));
    }

    /**
     * Returns the first direct child that is an instance of type, or null when there is none;
     * later matches are ignored.
     */
    public static <T> T findChild(Box parent, Class<T> type) {
        for (Box child : parent.children) {
            if (type.isInstance(child)) {
                //noinspection unchecked
                return (T) child;
            }
        }
        return null;
    }

    public static <T> T findChild(Node parent, Class<T> type) {
        for (Node child : parent.children) {
            if (type.isInstance(child)) {
                //noinspection unchecked
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Per-track view of an MP4 sample table. The chunk of each sample and the timestamps are
     * computed once in the constructor, while offsets and sizes are looked up per call.
     */
    static class SampleTable {

        /**
         * Units per second of the track's time deltas; used to convert them to microseconds.
         */
        public final long timescale;

        public final Logger logger;

        public final int sampleCount;
        public final int[] sampleToChunkIndex;
        /**
         * One-based sample numbers taken from the sync sample box, or null when the table has no
         * such box.
         */
        public final long[] syncSamples;
        /**
         * Start time of each sample in microseconds, built from the time-to-sample deltas.
         */
        public final long[] sampleTimes;

        public final SampleSizeBox sampleSizeBox;
        public final CompactSampleSizeBox compactSampleSizeBox;
        public final ChunkOffsetBox chunkOffsetBox;
        public final ChunkOffset64Box chunkOffset64Box;
        public final SampleToChunkBox sampleToChunkBox;

        public SampleTable(long timescale, SampleTableContainer stbl, Logger logger) {
            this.logger = logger;

            this.timescale = timescale;

            this.sampleToChunkBox = findChild(stbl, SampleToChunkBox.class);
            this.sampleSizeBox = findChild(stbl, SampleSizeBox.class);
            this.compactSampleSizeBox = findChild(stbl, CompactSampleSizeBox.class);
            SyncSampleBox stss = findChild(stbl, SyncSampleBox.class);
            this.chunkOffsetBox = findChild(stbl, ChunkOffsetBox.class);
            this.chunkOffset64Box = findChild(stbl, ChunkOffset64Box.class);

            //--------------------------------

            int sampleCount = 0;
            // The count comes from the regular size box, else from the compact one; with neither,
            // the table has zero samples and the later loops are skipped.
            if (this.sampleSizeBox != null) {
                sampleCount = this.sampleSizeBox.sampleCount;
            } else if (this.compactSampleSizeBox != null) {
                sampleCount = this.compactSampleSizeBox.sizes.length;
            }
            this.sampleCount = sampleCount;
            this.sampleToChunkIndex = new int[sampleCount];

            //--------------------------------

            int currentChunk = 0;
            int onSamplesForCurrentChunk = 0;
            int samplesPerCurrentChunk = 0;
            int currentEntry = 0;
            // Walks the sample-to-chunk entries, whose firstChunk is one-based. When a chunk's
            // samples run out, the next entry is taken if it starts no later than the following
            // chunk; otherwise the chunk index steps by one and keeps the same samples per chunk.
            // Example: entries (firstChunk 1, 2 samples) and (firstChunk 3, 1 sample) over 6
            // samples give chunks 0, 0, 1, 1, 2, 3.
            for (int s = 0; s < sampleCount; s++) {
                // Without a sample-to-chunk box, every sample gets chunk 0.
                if (onSamplesForCurrentChunk <= 0 && sampleToChunkBox != null) {
                    if (sampleToChunkBox.entries.size() > currentEntry && sampleToChunkBox.entries.get(currentEntry).firstChunk <= currentChunk + 2) {
                        SampleToChunkBox.Entry currentSampleToChunkTableEntry = sampleToChunkBox.entries.get(currentEntry);
                        currentChunk = currentSampleToChunkTableEntry.firstChunk - 1;
                        onSamplesForCurrentChunk = currentSampleToChunkTableEntry.samplesPerChunk;
                        currentEntry++;
                        samplesPerCurrentChunk = onSamplesForCurrentChunk;
                    } else {
                        currentChunk++;
                        onSamplesForCurrentChunk = samplesPerCurrentChunk;
                    }
                }
                this.sampleToChunkIndex[s] = currentChunk;
                onSamplesForCurrentChunk--;
            }

            //--------------------------------

            SampleDeltaBox sttsBox = findChild(stbl, SampleDeltaBox.class);

            this.sampleTimes = new long[sampleCount];
            int timeToSampleIndex = 0;
            long lastTime = 0; // in timescale units.
            // Each sample gets the sum of the deltas before it, scaled to microseconds. Example:
            // timescale 90000 and delta 3000 give 0, 33333 and 66666. Samples past the listed
            // entries keep time 0, and so do all samples when the box is missing or the timescale
            // is 0.
            if (sttsBox != null && this.timescale != 0) {
                for (SampleDeltaBox.Entry entry : sttsBox.entries) {
                    for (int i = 0; i < entry.sampleCount && timeToSampleIndex < sampleCount; i++) {
                        sampleTimes[timeToSampleIndex] = lastTime * 1000000 / this.timescale;
                        lastTime += entry.sampleDelta;
                        timeToSampleIndex++;
                    }
                }
            }

            //--------------------------------

            if (stss != null) {
                this.syncSamples = new long[stss.sampleNumbers.size()];
                for (int i = 0; i < this.syncSamples.length; i++) {
                    this.syncSamples[i] = stss.sampleNumbers.get(i).intValue();
                }
            } else {
                this.syncSamples = null;
            }
        }

        // Returns sample flags: 4 past the last sample, 1 for a sync sample, otherwise 0.
        public int isSyncSample(int sampleIndex) {
            if (this.sampleCount <= sampleIndex) {
                return 4;
            } else if (syncSamples == null) {
                return 1;
            }

            // Sync sample numbers are one-based, so index 0 is sample 1.
            long sampleNumber = sampleIndex + 1;

            int searchIndex = -1;
            int low = 0;
            int high = this.syncSamples.length;

            // Finds the last entry not greater than sampleNumber, or -1 when the list is empty or
            // sampleNumber is below its first entry; the search assumes the entries are ascending.
            if (this.syncSamples.length == 0 || sampleNumber < this.syncSamples[0]) {
                searchIndex = -1;
            } else if (sampleNumber >= this.syncSamples[high - 1]) {
                searchIndex = high - 1;
            } else {
                // binary search the syncSamples list
                searchIndex = (high - low) / 2;
                while (!(this.syncSamples[searchIndex] <= sampleNumber && sampleNumber < this.syncSamples[searchIndex + 1])) {
                    if (sampleNumber < this.syncSamples[searchIndex]) {
                        high = searchIndex;
                    } else {
                        low = searchIndex;
                    }
                    searchIndex = ((high - low) / 2) + low;
                }
            }
            // The sample is a sync sample only when the entry found equals its number. Example
            // with entries 1, 31, 61: index 30 gives sample 31, the first probe at slot 1 matches,
            // and the result is 1; index 40 gives 41, stops at the same slot, and the result is 0.
            if (searchIndex >= 0 && sampleNumber == this.syncSamples[searchIndex]) {
                return 1;
            }

            return 0;
        }

        /**
         * Adds the sizes of the earlier samples in the same chunk to the chunk's start offset,
         * using the 32-bit offset box when present and the 64-bit one otherwise. Example: chunk
         * offset 1000 with earlier samples of 200 and 300 bytes in that chunk gives 1500. Returns
         * -1 when the chunk has no offset entry.
         */
        public int getSampleOffset(int sampleIndex) {
            int chunkIndex = this.sampleToChunkIndex[sampleIndex];

            // The backward walk stops at the first sample of another chunk, so its cost grows with
            // the sample's position inside its chunk.
            int sampleRunStart = 0;
            for (int otherSampleIndex = sampleIndex - 1; otherSampleIndex >= 0; otherSampleIndex--) {
                if (this.sampleToChunkIndex[otherSampleIndex] != chunkIndex) {
                    break;
                }
                sampleRunStart += getSampleSize(otherSampleIndex);
            }

            if (chunkIndex == -1) {
                logger.debug(TAG, "getOffsetOfIndex could not find sample index");
                return -1;
            }

            if (this.chunkOffsetBox != null) {
                if (this.chunkOffsetBox.offsets.size() <= chunkIndex) {
                    return -1;
                }
                return this.chunkOffsetBox.offsets.get(chunkIndex).intValue() + sampleRunStart;
            } else {
                assert this.chunkOffset64Box != null;
                if (chunkOffset64Box.offsets.size() <= chunkIndex) {
                    return -1;
                }
                return this.chunkOffset64Box.offsets.get(chunkIndex).intValue() + sampleRunStart;
            }
        }

        /**
         * A non-zero fixedSize in the regular size box applies to every sample, and 0 means sizes
         * come from its table; indexes past the count return -1.
         */
        public int getSampleSize(int index) {
            if (this.sampleSizeBox != null) {
                if (index >= this.sampleSizeBox.sampleCount) {
                    return -1;
                }

                if (this.sampleSizeBox.fixedSize == 0) {
                    return this.sampleSizeBox.sizes[index];
                }
                return this.sampleSizeBox.fixedSize;
            } else {
                assert this.compactSampleSizeBox != null;
                if (index >= this.compactSampleSizeBox.sizes.length) {
                    return -1;
                }
                return this.compactSampleSizeBox.sizes[index];
            }
        }
    }
}
