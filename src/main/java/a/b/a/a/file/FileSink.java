/*
 * Wraps a file output stream whose work runs as tasks posted to one Handler, reporting to a
 * WriterCallback. open opens the file in append mode and queues a TruncateTask that cuts it to the
 * given offset. WriteTasks queued after that therefore land at the offset and grow the file from
 * there. A null stream marks the sink as closed: reportError closes it, and each task checks it
 * before writing.
 */
package a.b.a.a.file;

import app.ad.Logger;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSink {
    public static final String TAG = "a.b.a.a.l.l";

    public interface WriterCallback {
        void onWriteComplete();

        void onError(ErrorInfo info);
    }

    public FileOutputStream stream;

    public final Handler handler;

    public final WriterCallback callback;

    public final Logger logger;

    /**
     * The callback hears the error before the close, and tasks still queued then see a null
     * stream.
     */
    public static void reportError(FileSink writer, ErrorInfo info) {
        writer.callback.onError(info);
        writer.close();
    }

    /**
     * Unlike FileReader.close, a failed close is only logged and the stream is still nulled, so
     * the sink always counts as closed afterwards.
     */
    public final void close() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException e) {
            this.logger.warn(TAG, Log.getStackTraceString(e));
        }
        this.stream = null;
    }

    public FileSink(FileOutputStream stream, Handler ioHandler,
                    WriterCallback callback, Logger logger) {
        this.stream = stream;
        this.handler = ioHandler;
        this.callback = callback;
        this.logger = logger;
    }

    public static Result<FileSink> open(File file, int offset, Handler ioHandler,
                                        WriterCallback callback, Logger logger) {
        FileOutputStream stream;
        try {
            // Append mode makes each write go to the current end of file. Example: a 1000-byte
            // file opened with offset 400 is truncated to 400 bytes, and the next write starts at
            // byte 400.
            stream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return Result.<FileSink>failure(new ErrorInfo(
                    AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR, e));
        }
        FileSink writer = new FileSink(stream, ioHandler, callback, logger);
        // Posted before any WriteTask the caller can queue, so the truncate runs first on the
        // handler.
        writer.handler.post(new TruncateTask(writer, offset));
        return Result.<FileSink>success(writer);
    }

    public static FileOutputStream getStream(FileSink writer) {
        return writer.stream;
    }

    public static WriterCallback getCallback(FileSink writer) {
        return writer.callback;
    }

    public static void closeQuietly(FileSink writer) {
        writer.close();
    }

    /**
     * Handler runs posted tasks in order, so writes queued earlier on the same handler finish
     * before the close.
     */
    public void closeAsync() {
        handler.post(new CloseWriterTask(this));
    }
}
