/*
 * Feeds the bytes of one cached movie resource to an Mp4Extractor. It reads what is already on
 * disk through a FileReader, then passes live download chunks straight through once the offset
 * reaches the downloaded length. prepare or setDownloadState set the offset and known length, and
 * start opens the reader or enters live mode. scheduleRead posts each disk read and onSampleData
 * advances the offset, while onDownloadData and onDownloadComplete extend the known length. Every
 * extractor call is made after the lock is released.
 */
package app.media.mp4.decoder;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.cache.movie.download.DownloadListener;
import app.cache.movie.download.ItemListener;
import app.cache.movie.download.MovieLoadTask;
import app.cache.movie.download.MovieResourceCacheManager;
import app.cache.movie.download.PlayerCallback;
import a.b.a.a.file.CloseReaderTask;
import a.b.a.a.file.FileReader;
import a.b.a.a.file.FileStore;
import a.b.a.a.file.ReadTask;
import app.ad.error.resource.CachedResource;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;

import android.os.Handler;

public class FileStreamMediator implements TrackOutput, PlayerCallback, FileReader.ReaderCallback {

    static {
        FileStreamMediator.class.getName();
    }

    /**
     * Guards the mutable fields below; methods here change them only inside synchronized (lock).
     */
    public final Object lock = new Object();

    public final MovieResourceCacheManager scheduler;
    public final CachedResource resource;
    public final AdContent content;
    /**
     * Must be an Mp4Extractor, because every error, data and prepare notification casts it to that
     * type.
     */
    public final TrackOutput.OutputListener listener;

    /**
     * Opened by start at currentOffset and cleared by stop; onSampleData drops results from any
     * reader that is not this one.
     */
    public FileReader diskFileReader;
    public boolean isLoading;
    public boolean downloadComplete;
    /**
     * File position of the next byte to hand to the extractor.
     */
    public int currentOffset;
    /**
     * Bytes known to be on disk, counted from the file head; readableBytes sizes disk reads
     * against this value.
     */
    public int downloadedFileLength;
    /**
     * False in live mode. There, onDownloadData passes chunks to the extractor instead of only
     * growing the known length.
     */
    public boolean readingFromDisk;

    public DownloadListener session;

    public FileStreamMediator(CachedResource resource,
                              AdContent content,
                              TrackOutput.OutputListener listener,
                              MovieResourceCacheManager scheduler) {
        this.resource = resource;
        this.content = content;
        this.listener = listener;

        this.scheduler = scheduler;

        this.diskFileReader = null;
        this.isLoading = false;
        this.downloadComplete = false;
        this.currentOffset = 0;
        this.downloadedFileLength = 0;
        this.readingFromDisk = true;
        this.endOfData = false;
        this.resumeRequested = false;
        this.session = null;
    }

    public boolean isInUse(int sampleDataPartialBufferSize) {
        synchronized (lock) {
            return isLoading;
        }
    }

    /**
     * Starts loading. When cached data lies ahead of the current offset a disk reader is opened
     * and reading is scheduled; when the offset already equals the downloaded length nothing is
     * read until more data arrives.
     */
    @Override
    public void start() {
        ErrorInfo error = null;
        boolean startReading;
        boolean notifyResumeLoading;

        synchronized (lock) {
            // A repeat start while loading, or any start after the end was reached, does nothing.
            if (isLoading || this.endOfData) {
                return;
            }

            this.isLoading = true;

            // For example, offset 1000 with 4000 bytes downloaded opens a reader at offset 1000. A
            // file marked complete always takes this path.
            if (downloadComplete || currentOffset < downloadedFileLength) {
                readingFromDisk = true;

                FileStore fileStore = resource.fileStore;
                String path = resource.fileName;
                Handler handler = resource.handler;
                Result<FileReader> readerResult = FileReader.open(
                    fileStore.fileFor(path), currentOffset, handler, this, fileStore.logger);
                if (!readerResult.succeeded) {
                    error = readerResult.error;
                } else {
                    diskFileReader = readerResult.value;
                }
            } else if (currentOffset == downloadedFileLength) {
                readingFromDisk = false;
            } else {
                String msg = String.format(
                    "CcId: %s, Current offset: %d, Downloaded file size: %d",
                    this.content.ad.item.asString(), currentOffset, downloadedFileLength);
                error = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                    msg,
                    null
                );
            }

            startReading = readingFromDisk;
            // isLoading is true at this point, so this is just resumeRequested. The
            // request is consumed once.
            notifyResumeLoading = resumeRequested && isLoading;
            if (notifyResumeLoading) {
                resumeRequested = false;
            }
        }

        if (error != null) {
            ((Mp4Extractor) this.listener).postError(error);
            return;
        }
        // session is the one stored by the last setDownloadState.
        if (notifyResumeLoading) {
            ((ItemListener) session).item.markWaiting();
        }
        if (startReading) {
            scheduleRead();
        }
    }

    /**
     * Clearing the reader makes onSampleData drop any read still in flight. Offset, length and
     * endOfData are kept, so a later start reopens at the same offset.
     */
    public void stop() {
        synchronized (lock) {
            isLoading = false;
            if (diskFileReader != null) {
                FileReader reader = diskFileReader;
                reader.handler.post(new CloseReaderTask(reader));
                diskFileReader = null;
            }
        }
    }

    /**
     * Prepares reading from {@code requestedOffset}. A fully cached resource is prepared at once,
     * otherwise a load task is posted to the cache manager.
     *
     * @return if prepare caching is successful
     */
    @Override
    public VoidResult prepare(int requestedOffset) {
        if (resource.isComplete()) {
            Result<Integer> lengthResult = resource.getLength();
            if (!lengthResult.succeeded) {
                return VoidResult.fail(lengthResult.error);
            }
            int resourceFileLength = lengthResult.value;

            // For example, a 10000-byte file accepts offsets up to 10000 and fails at 12000.
            if (resourceFileLength < requestedOffset) {
                String msg = String.format(
                    "CcId: %s, Requested offset: %d, Downloaded file size: %d",
                    this.content.ad.item.asString(), requestedOffset, resourceFileLength);
                ErrorInfo error = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                    msg,
                    null
                );
                return VoidResult.fail(error);
            } else {
                synchronized (lock) {
                    this.downloadComplete = true;
                    this.currentOffset = requestedOffset;
                    this.downloadedFileLength = resourceFileLength;
                }
                ((Mp4Extractor) this.listener).prepareAsync();
                return VoidResult.succeed();
            }
        } else {
            // Only the offset is stored. The known length and completion flag keep their values
            // until setDownloadState or the download callbacks change them.
            synchronized (lock) {
                this.currentOffset = requestedOffset;
            }
            scheduler.handler.post(new MovieLoadTask(scheduler, this.content, this));
            return VoidResult.succeed();
        }
    }

    /**
     * Records what the cache already holds and the download session. It then prepares the
     * extractor, unless the offset lies beyond a fully cached file.
     */
    public void setDownloadState(int downloadedLength, boolean fullyCached, DownloadListener session, boolean resumeRequested) {
        int mediatorOffset;
        synchronized (lock) {
            mediatorOffset = this.currentOffset;
            this.downloadComplete = fullyCached;
            this.downloadedFileLength = downloadedLength;
            this.resumeRequested = resumeRequested;
            this.session = session;
        }
        // For example, offset 6000 with a complete 5000-byte file is an error here. With an
        // unfinished file, start reports it instead.
        if (fullyCached && mediatorOffset > downloadedLength) {
            String msg = String.format(
                "CcId: %s, Requested offset: %d, Downloaded file size: %d",
                this.content.ad.item.asString(), mediatorOffset, downloadedLength);
            ErrorInfo error = new ErrorInfo(
                AdErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED,
                msg,
                null
            );
            ((Mp4Extractor) this.listener).postError(error);
        } else {
            ((Mp4Extractor) this.listener).prepareAsync();
        }
    }

    /**
     * While not loading or while the disk reader still has data to read, only the downloaded
     * length is updated. Otherwise the data must continue at the current offset and is passed
     * straight to the listener.
     */
    @Override
    public void onDownloadData(byte[] data,
                               int offsetFromStartByteInclusive, int size,
                               int offsetFromResourceFileHead) {
        ErrorInfo error = null;
        synchronized (lock) {
            if (size < 0) {
                String msg = String.format(
                    "CcId: %s, Downloaded file size: %d, offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d",
                    this.content.ad.item.asString(), downloadedFileLength, offsetFromStartByteInclusive, size, offsetFromResourceFileHead
                );
                error = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_NEGATIVE,
                    msg,
                    null
                );
            } else if (downloadedFileLength <= offsetFromResourceFileHead) {
                // The chunk starts at or after the known end. Outside live mode only the length
                // grows: 4000 plus a 1000-byte chunk at 4000 gives 5000, and disk reads pick up
                // those bytes later.
                if (!isLoading || readingFromDisk) {
                    downloadedFileLength = offsetFromResourceFileHead + size;
                    return;
                } else if (currentOffset != offsetFromResourceFileHead) {
                    String msg = String.format(
                        "CcId: %s, Current offset: %d, Received data offset: %d",
                        this.content.ad.item.asString(), currentOffset, offsetFromResourceFileHead
                    );
                    error = new ErrorInfo(
                        AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                        msg,
                        null
                    );
                } else {
                    // Live mode keeps offset and length equal, so both move to the chunk's end,
                    // for example from 4000 to 5000.
                    downloadedFileLength = offsetFromResourceFileHead + size;
                    currentOffset = downloadedFileLength;
                }
            } else {
                // The chunk starts inside bytes already counted, for example at 3500 when 4000 are
                // known.
                String msg = String.format(
                    "CcId: %s, Downloaded file size: %d, Received data offset: %d",
                    this.content.ad.item.asString(), downloadedFileLength, offsetFromResourceFileHead
                );
                error = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                    msg,
                    null
                );
            }
        }

        // Only a live chunk at the expected offset reaches the extractor; every other case has
        // already returned or posted an error.
        if (error != null) {
            ((Mp4Extractor) this.listener).postError(error);
            return;
        }
        ((Mp4Extractor) this.listener).onSampleData(this, data, offsetFromStartByteInclusive, size, offsetFromResourceFileHead);
    }

    /**
     * Only flags completion; nothing is sent to the extractor. If every downloaded byte was
     * already delivered, the stream ends now. Otherwise the disk read that starts at the end can
     * end it later.
     */
    public void onDownloadComplete() {
        synchronized (lock) {
            downloadComplete = true;

            if (currentOffset == downloadedFileLength) {
                endOfData = true;
            }
        }
    }

    /**
     * Once set, start and scheduleRead return at once; nothing in this class clears it.
     */
    public boolean endOfData;
    /**
     * Set by setDownloadState or markResumeRequested, and consumed by the next start.
     */
    public boolean resumeRequested;

    /**
     * Disk read result. The offset advances by the size read, and the bytes go to the extractor at
     * the position they were read from. The next read is not posted here; that takes another call
     * to scheduleRead.
     */
    @Override
    public final void onSampleData(FileReader reader, byte[] data, int readSize) {
        int originalOffset;
        ErrorInfo readError;
        synchronized (lock) {
            if (diskFileReader != reader) {
                return;
            }

            originalOffset = currentOffset;

            readError = null;
            if (readSize < 0) {
                String msg = String.format(
                    "CcId: %s, Current offset: %d, Downloaded file size: %d, length: %d",
                    this.content.ad.item.asString(), currentOffset, downloadedFileLength, readSize
                );
                readError = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_NEGATIVE_SIZE,
                    msg
                );
            } else {
                currentOffset += readSize;
                // For example, after reads of 8192 and 1808 bytes of a complete 10000-byte file,
                // the read starting at 10000 ends the stream.
                if (downloadComplete && originalOffset == this.downloadedFileLength) {
                    endOfData = true;
                } else if (originalOffset > downloadedFileLength) {
                    String msg = String.format(
                        "CcId: %s, Current offset: %d, Downloaded file size: %d",
                        this.content.ad.item.asString(), currentOffset, downloadedFileLength
                    );
                    readError = new ErrorInfo(
                        AdErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        msg,
                        null
                    );
                }
            }
        }

        if (readError != null) {
            ((Mp4Extractor) this.listener).postError(readError);
            return;
        }

        // An empty read delivers nothing.
        if (readSize > 0) {
            ((Mp4Extractor) this.listener).onSampleData(this, data, 0, readSize, originalOffset);
        }
    }

    public void markResumeRequested() {
        synchronized (lock) {
            this.resumeRequested = true;
        }
    }

    /**
     * Posts the next disk read while data is left to read; when the offset has reached the
     * downloaded length it waits for more data instead.
     */
    public final void scheduleRead() {
        ErrorInfo readError = null;

        synchronized (lock) {
            if (endOfData) {
                return;
            }

            if (!isLoading) {
                return;
            }

            // This branch assumes diskFileReader was opened by start. When the file is
            // complete and the offset is at its length, the read is posted with size 0.
            if (downloadComplete || currentOffset < downloadedFileLength) {
                readingFromDisk = true;
                FileReader reader = diskFileReader;
                // Each read is at most 8192 bytes and runs on the reader's handler.
                int readSize = readableBytes();
                reader.handler.post(new ReadTask(reader, readSize));
                return;
            } else if (currentOffset != downloadedFileLength) {
                String msg = String.format(
                    "CcId: %s, Current offset: %d, Downloaded file size: %d",
                    this.content.ad.item.asString(), currentOffset, downloadedFileLength);
                readError = new ErrorInfo(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                    msg,
                    null
                );
            } else {
                // Disk reads have caught up with an unfinished download, for example offset and
                // length both at 5000, so the next chunk at 5000 goes straight to the extractor. A
                // chunk that arrives while still reading from disk only grows the length, so the
                // first branch reads it from disk instead.
                readingFromDisk = false;
                return;
            }
        }

        ((Mp4Extractor) this.listener).postError(readError);
    }

    /**
     * Bytes left before the known end, capped at 8192: offset 15000 of 20000 gives 5000, and
     * offset 0 gives 8192.
     */
    public final int readableBytes() {
        synchronized (lock) {
            return Math.min(downloadedFileLength - currentOffset, 8192);
        }
    }
}
