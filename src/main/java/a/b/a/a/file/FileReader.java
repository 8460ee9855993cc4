/*
 * Wraps an input stream whose reads all run as tasks posted to one Handler. open creates the
 * stream and queues a SkipTask, so reads posted afterwards to that handler start at the requested
 * offset. ReadTask and SkipTask reach the stream and callback through the static accessors and
 * treat a null stream as closed. Errors are posted to the Mp4Extractor found through the callback,
 * after which the reader closes itself.
 */
package a.b.a.a.file;

import app.ad.Logger;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;
import app.media.mp4.decoder.FileStreamMediator;
import app.media.mp4.decoder.Mp4Extractor;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileReader {
    private static final String TAG = FileReader.class.getName();

    public interface ReaderCallback {
        void onSampleData(FileReader reader, byte[] data, int readSize);
    }

    public FileInputStream stream;

    public final Handler handler;

    public final ReaderCallback callback;

    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Calling this again is harmless because a null stream means already closed. If close throws,
     * the early return skips the nulling, so the field keeps its stream.
     */
    public final void close() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException e) {
            ((Mp4Extractor) ((FileStreamMediator) this.callback).listener).postError(
                    new ErrorInfo(AdErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR,
                    "fail to close file input stream",
                    e));
            return;
        }
        this.stream = null;
    }

    /**
     * Closing after posting means tasks still queued find a null stream and report the
     * closed-reader error instead of touching the stream.
     */
    public static void reportError(FileReader reader, ErrorInfo info) {
        ((Mp4Extractor) ((FileStreamMediator) reader.callback).listener).postError(info);
        reader.close();
    }

    public FileReader(FileInputStream stream, Handler handler,
                      ReaderCallback callback, Logger logger) {
        this.stream = stream;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * A success result only means the file opened; the skip runs later on the handler, and skip
     * failures arrive through reportError.
     */
    public static Result<FileReader> open(File file, int offset, Handler handler,
                                          ReaderCallback callback, Logger logger) {
        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // No reader is created on this path, so nothing is posted to the handler.
            return Result.failure(new ErrorInfo(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR, e));
        }
        FileReader reader = new FileReader(stream, handler, callback, logger);
        reader.handler.post(new SkipTask(reader, offset));
        return Result.success(reader);
    }

    public static FileInputStream getStream(FileReader reader) {
        return reader.stream;
    }

    public static ReaderCallback getCallback(FileReader reader) {
        return reader.callback;
    }

    public static void closeQuietly(FileReader reader) {
        reader.close();
    }
}
