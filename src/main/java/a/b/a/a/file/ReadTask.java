/*
 * Performs one read step on the reader's handler: it reads up to len bytes and hands them to the
 * callback. It then asks the FileStreamMediator callback to schedule the next read, which keeps
 * reading going until an error stops it.
 */
package a.b.a.a.file;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.media.mp4.decoder.FileStreamMediator;

import java.io.IOException;

public class ReadTask implements Runnable {
    public final FileReader reader;
    public final int len;

    public ReadTask(FileReader reader, int len) {
        this.reader = reader;
        this.len = len;
    }

    @Override
    public void run() {
        // Checked first because new byte[len] would throw NegativeArraySizeException; the error is
        // reported and the reader closed.
        if (len < 0) {
            FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_READ_NEGATIVE_LENGTH,
                    String.format("Request length: %d", len), null));
            return;
        }
        // A null stream means the reader was closed, possibly by an earlier failure.
        if (FileReader.getStream(reader) == null) {
            FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
            return;
        }
        int readLen = 0;
        // A fresh buffer on each run means data already handed to the callback is not overwritten
        // by the next read.
        byte[] buffer = new byte[len];
        try {
            // read may fill less than the buffer: with len 4096 and 1000 bytes left, readLen is
            // 1000; the following run gets -1 and passes the empty array.
            readLen = FileReader.getStream(reader).read(buffer);
            if (readLen > 0) {
                FileReader.getCallback(reader).onSampleData(reader, buffer, readLen);
            } else {
                // nothing read (or end of stream): hand over an empty buffer
                FileReader.getCallback(reader).onSampleData(reader, FileReader.EMPTY_BYTES, 0);
            }
            ((FileStreamMediator) FileReader.getCallback(reader)).scheduleRead();
        } catch (IOException e) {
            // No further read is scheduled on this path, so the read loop ends here.
            FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
        }
    }
}
