package app.ads.sdk.core.cache.download;

import app.ad.error.ErrorInfo;

/** Events of one DownloadTask, called on its thread. */
public interface DownloadCallback {
    /** A 200 answer: the whole file, of this length, follows. */
    void onTotalLength(int contentLength);

    /** A 206 answer: bytes start to end (inclusive) of a file of totalBytes follow. */
    void onRange(int startOffset, int endOffset, int totalBytes);

    void onData(byte[] data, int size);

    /** The body has been read to its end. */
    void onComplete();

    /** The task ended without completing, after cancel() or after its retries. */
    void onClose();

    void onCancel();

    void onDownloadError(ErrorInfo error);

    /** A 200 answer to a range request: the file starts again from byte 0. */
    void onReset();
}
