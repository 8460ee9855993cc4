/*
 * Writes one slice of a byte array to the sink's file on its handler, then reports completion to
 * the callback.
 */
package a.b.a.a.file;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import java.io.IOException;

public class WriteTask implements Runnable {
    public final FileSink writer;
    public final byte[] data;
    /**
     * Start position inside data, not a position in the file; bytes always go to the end of the
     * append-mode file.
     */
    public final int offset;
    public final int len;

    public WriteTask(FileSink writer, byte[] data, int offset, int len) {
        this.writer = writer;
        this.data = data;
        this.offset = offset;
        this.len = len;
    }

    @Override
    public void run() {
        if (FileSink.getStream(writer) == null) {
            FileSink.reportError(writer, new ErrorInfo(AdErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
            return;
        }
        try {
            FileSink.getStream(writer).write(data, offset, len);
        } catch (IOException e) {
            FileSink.reportError(writer, new ErrorInfo(AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
            return;
        }
        // Reached only after a successful write; a failed write goes to onError through
        // reportError instead.
        FileSink.getCallback(writer).onWriteComplete();
    }
}
