/*
 * Moves the reader's stream forward to the requested offset; FileReader.open queues it on the
 * handler before any reads. An offset of zero or less skips nothing and reports no error.
 */
package a.b.a.a.file;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import java.io.IOException;

public class SkipTask implements Runnable {
    public final FileReader reader;
    public final long offset;

    public SkipTask(FileReader reader, long offset) {
        this.reader = reader;
        this.offset = offset;
    }

    @Override
    public void run() {
        if (FileReader.getStream(reader) == null) {
            FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
            return;
        }
        // skip may move less than asked, so the loop retries up to 16 times. Example: with an
        // offset of 10000 and each call skipping 4096, the totals go 4096, 8192, 10000 and the
        // loop stops after three calls.
        long skipped = 0;
        // give up after 16 skip attempts
        for (int i = 0; i < 16 && skipped < offset; i++) {
            try {
                skipped += FileReader.getStream(reader).skip(offset - skipped);
            } catch (IOException e) {
                FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR));
                return;
            }
        }
        // Still short after all attempts, so the threshold error is reported and the reader
        // closed.
        if (skipped < offset) {
            FileReader.reportError(reader, new ErrorInfo(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
        }
    }
}
