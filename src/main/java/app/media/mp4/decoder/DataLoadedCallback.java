/*
 * Handles one block of file bytes delivered for a track. The block is checked, appended to the
 * track's SampleBuffer, and then used to move the track forward. Nothing happens when the track is
 * already in error or when its current output is not the one that loaded the block. After a
 * successful append, a track still waiting for metadata has it parsed, and a track that has its
 * metadata has its buffered samples read.
 */
package app.media.mp4.decoder;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;
import a.b.a.a.result.Result;
import app.ad.sdk.core.result.SampleBuffer;
import a.b.a.a.result.VoidResult;

public class DataLoadedCallback implements Consumer {

    public final Mp4Extractor player;
    /**
     * The output that produced this block; it is compared by identity with the track's current
     * output, so data from a replaced output is dropped.
     */
    public final TrackOutput loader;
    public final int size;
    /**
     * Index in data of the block's first byte.
     */
    public final int offsetInData;
    /**
     * File position of the block's first byte; it must equal the buffer's current end for the
     * block to be appended.
     */
    public final int offsetInFile;
    public final byte[] data;

    public DataLoadedCallback(Mp4Extractor player, TrackOutput loader, int size, int offsetInData, int offsetInFile, byte[] data) {
        this.player = player;
        this.loader = loader;
        this.size = size;
        this.offsetInData = offsetInData;
        this.offsetInFile = offsetInFile;
        this.data = data;
    }

    @Override
    public void accept(Object o) {
        TrackState targetState = (TrackState) o;
        if (targetState.playbackState == TrackState.PlaybackState.ERROR) return;

        TrackOutput stream = targetState.output;
        if (stream != loader) return;

        // A block of zero or negative length is reported as a track error and is not appended.
        if (size <= 0) {
            Mp4Extractor.markTrackError(
                    player,
                    targetState,
                    new ErrorInfo(
                            AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE,
                            String.format(
                                    String.format(
                                            "onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d",
                                            offsetInData,
                                            size,
                                            offsetInFile
                                    )
                            )
                    )
            );
            return;
        }

        // Append the received bytes to the track's buffer; they must continue exactly where it ends.
        SampleBuffer buffer = targetState.inputBuffer;
        int limit = buffer.maxPosition;
        Result result;
        // Blocks must arrive in file order with no gap or overlap. Example: with maxPosition 4096,
        // a block at offsetInFile 4096 of size 1024 is stored as a chunk starting at 4096 and
        // maxPosition becomes 5120; a block at 5000 fails instead.
        if (offsetInFile != limit) {
            result = VoidResult.fail(new ErrorInfo(
                    AdErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY,
                    String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                            buffer.position, buffer.maxPosition, offsetInData, size, offsetInFile)));
        } else if (size > 0) {
            buffer.chunks.addLast(new SampleBuffer.Chunk(data, offsetInData, size, limit));
            buffer.maxPosition += size;
            result = VoidResult.succeed();
        } else {
            result = VoidResult.fail(new ErrorInfo(
                    AdErrorCode.BYTE_BUFFER_CHAIN_APPEND_NON_POSITIVE_SIZE,
                    String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                            buffer.position, buffer.maxPosition, offsetInData, size, offsetInFile)));
        }

        if (!result.succeeded) {
            Mp4Extractor.markTrackError(player, targetState, result.error);
        } else {
            // Metadata parsing can move the state to RECEIVED_METADATA, so the next check is a
            // separate if rather than an else.
            if (targetState.playbackState == TrackState.PlaybackState.WAITING_METADATA) {
                Mp4Extractor.parseTrackMetadataOf(player, targetState);
            }
            // Samples that came in the same data as the end of the movie box are read at once.
            if (targetState.playbackState == TrackState.PlaybackState.RECEIVED_METADATA) {
                Mp4Extractor.readSamplesOf(player, targetState);
            }
        }
    }
}
