/*
 * Cuts the sink's file to a given size on the sink's handler; FileSink.open queues it before any
 * writes.
 */
package a.b.a.a.file;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class TruncateTask implements Runnable {
    public final FileSink writer;
    /**
     * Target file size in bytes; FileSink.open passes its offset here.
     */
    public final int length;

    public TruncateTask(FileSink writer, int length) {
        this.writer = writer;
        this.length = length;
    }

    @Override
    public void run() {
        if (FileSink.getStream(writer) == null) {
            FileSink.reportError(writer, new ErrorInfo(AdErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
            return;
        }
        // The channel shares the stream's file, so the truncate affects the same file that later
        // writes append to.
        FileChannel channel = FileSink.getStream(writer).getChannel();
        try {
            // FileChannel.truncate only shrinks: a 300-byte file with length 500 stays 300 bytes.
            channel.truncate(length);
        } catch (IOException e) {
            FileSink.reportError(writer, new ErrorInfo(AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR));
        }
    }
}
