package app.ad.error.resource;

import a.b.a.a.file.FileSink;
import a.b.a.a.file.FileStore;
import a.b.a.a.file.ResourceNames;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

import android.os.Handler;

import java.io.File;

/**
 * One resource file in the cache directory and its completion marker (the file name plus
 * ".success"). A movie file grows while it downloads; it is complete once the marker is written.
 * Writes and reads of the file run on handler, the thread of the resource store.
 */
public class CachedResource {
    /** Told when the completion marker of a finished download cannot be written. */
    public interface LoadListener {
        void onWriteError(ErrorInfo error);
    }

    public final String fileName;
    public final FileStore fileStore;
    public final Handler handler;
    private volatile boolean complete;
    /** The last playback error reported for the file, or null. */
    public volatile AdErrorCode errorCode = null;

    public CachedResource(String fileName, FileStore fileStore, Handler handler, boolean complete) {
        this.fileName = fileName;
        this.fileStore = fileStore;
        this.handler = handler;
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    /** The bytes on disk so far; 0 for a file that does not exist yet. */
    public Result<Integer> getLength() {
        return fileStore.fileSize(fileName);
    }

    /** A writer that continues the file at offset; bytes after offset are cut off first. */
    public Result<FileSink> open(int offset, FileSink.WriterCallback callback) {
        return FileSink.open(fileStore.fileFor(fileName), offset, handler, callback, fileStore.logger);
    }

    /** Writes the completion marker, after the last write of the file. */
    public VoidResult markComplete() {
        VoidResult result = fileStore.writeData(ResourceNames.toSuccessName(fileName), new byte[0]);
        if (result.succeeded) {
            complete = true;
        }
        return result;
    }

    /**
     * Records a playback error of the file and deletes the file and its completion marker, so it
     * is downloaded again before it is used.
     */
    public void setErrorCode(AdErrorCode errorCode) {
        this.errorCode = errorCode;
        complete = false;
        fileStore.fileFor(ResourceNames.toSuccessName(fileName)).delete();
        fileStore.fileFor(fileName).delete();
    }

    public String getLocalPath() {
        return fileStore.fileFor(fileName).getAbsolutePath();
    }

    /** The path MediaPlayer opens; the file must be readable by other processes first. */
    public String getDataSource() {
        return getLocalPath();
    }

    /** Makes the file readable (or not) by every process, so the media server can open it. */
    public VoidResult setReadable(boolean readable) {
        File file = fileStore.fileFor(fileName);
        try {
            if (!file.setReadable(readable, false)) {
                return VoidResult.fail(new ErrorInfo(AdErrorCode.FIVE_DIRECTORY_SET_READABLE_FAILED,
                        "File path: " + file.getAbsolutePath()));
            }
        } catch (SecurityException e) {
            return VoidResult.fail(new ErrorInfo(AdErrorCode.FIVE_DIRECTORY_SET_READABLE_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        }
        return VoidResult.succeed();
    }
}
