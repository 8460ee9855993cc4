package app.ad.sdk.core.result;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;

import java.util.ArrayDeque;

/**
 * Byte buffer chain over the movie file. Downloaded ranges are appended as chunks addressed by
 * their file offset; position and maxPosition are file offsets too. Chunks are kept after the
 * position has moved past them, so samples stored before the movie box can still be read.
 * Big-endian reads advance the position.
 */
public class SampleBuffer {

    public final ArrayDeque<Chunk> chunks = new ArrayDeque<>();

    /**
     * File offset of the next byte to read.
     */
    public int position;

    /**
     * File offset just after the last appended byte.
     */
    public int maxPosition;

    public SampleBuffer(int startOffset) {
        this.position = startOffset;
        this.maxPosition = startOffset;
    }

    public static class Chunk {
        public final byte[] data;
        public final int offset;
        public final int size;
        public final int filePosition;

        public Chunk(byte[] data, int offset, int size, int filePosition) {
            this.data = data;
            this.offset = offset;
            this.size = size;
            this.filePosition = filePosition;
        }
    }

    /**
     * Bytes of a read: a view into one chunk, or a copy starting at offset 0 when the range spans
     * several chunks.
     */
    public static class Segment {
        public final byte[] data;
        public final int offset;

        public Segment(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    /**
     * Moves the position to a file offset held by the chain (maxPosition itself is allowed).
     */
    public VoidResult seek(int pos) {
        if (chunks.isEmpty()) {
            if (pos == position) {
                return VoidResult.succeed();
            }
            return VoidResult.fail(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA,
                    String.format("mPosition: %d, mLimit: %d, requested: %d", position, maxPosition, pos)));
        }
        if (pos < chunks.peekFirst().filePosition) {
            return VoidResult.fail(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_BACKWARD,
                    String.format("mPosition: %d, mLimit: %d, requested: %d", position, maxPosition, pos)));
        }
        if (pos > maxPosition) {
            return VoidResult.fail(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE,
                    String.format("mPosition: %d, mLimit: %d, requested: %d", position, maxPosition, pos)));
        }
        position = pos;
        return VoidResult.succeed();
    }

    /**
     * Reads size bytes at the position and moves past them.
     */
    public Result<Segment> read(int size) {
        if (chunks.isEmpty()) {
            return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_GET_PRECONDITION_NOT_SATISFIED_QUEUE_EMPTY,
                    String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
        }
        if (size < 0 || position < chunks.peekFirst().filePosition) {
            return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_GET_PRECONDITION_NOT_SATISFIED_RANGE_INVALID_POSITION,
                    String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
        }
        if (position + size > maxPosition) {
            return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_GET_PRECONDITION_NOT_SATISFIED_RANGE_NO_ENOUGH_DATA,
                    String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
        }
        if (size == 0) {
            return Result.success(new Segment(new byte[0], 0));
        }
        Chunk first = chunkAt(position);
        if (first == null) {
            return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_GET_NODE_UNEXPECTED_UNAVAILABLE,
                    String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
        }
        int inChunk = position - first.filePosition;
        if (inChunk + size <= first.size) {
            // The whole range lies in one chunk: no copy.
            Segment segment = new Segment(first.data, first.offset + inChunk);
            position += size;
            return Result.success(segment);
        }
        byte[] copy = new byte[size];
        int copied = 0;
        for (Chunk chunk : chunks) {
            if (copied == size) {
                break;
            }
            int chunkEnd = chunk.filePosition + chunk.size;
            int from = position + copied;
            if (chunkEnd <= from) {
                continue;
            }
            int start = from - chunk.filePosition;
            int length = Math.min(chunk.size - start, size - copied);
            if (start < 0 || length <= 0) {
                return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_GET_CALCULATED_COPY_RANGE_INVALID,
                        String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
            }
            System.arraycopy(chunk.data, chunk.offset + start, copy, copied, length);
            copied += length;
        }
        if (copied != size) {
            return Result.failure(new ErrorInfo(AdErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA,
                    String.format("mPosition: %d, mLimit: %d, size: %d", position, maxPosition, size)));
        }
        position += size;
        return Result.success(new Segment(copy, 0));
    }

    /**
     * Reads a big-endian 32-bit value.
     */
    public int readInt() {
        byte[] b = new byte[4];
        read(b);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * Reads a big-endian 64-bit value.
     */
    public long readLong() {
        long high = readInt() & 0xFFFFFFFFL;
        long low = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    /**
     * Fills dst from the position. Callers check maxPosition first; reading past it throws.
     */
    public void read(byte[] dst) {
        Result<Segment> result = read(dst.length);
        if (!result.succeeded) {
            throw new IllegalStateException(result.error.errorCode + " " + result.error.message);
        }
        System.arraycopy(result.value.data, result.value.offset, dst, 0, dst.length);
    }

    public void setPosition(int position) {
        VoidResult result = seek(position);
        if (!result.succeeded) {
            throw new IllegalStateException(result.error.errorCode + " " + result.error.message);
        }
    }

    private Chunk chunkAt(int filePosition) {
        for (Chunk chunk : chunks) {
            if (chunk.filePosition <= filePosition && filePosition < chunk.filePosition + chunk.size) {
                return chunk;
            }
        }
        return null;
    }
}
