/*
 * Runs a single ranged HTTP GET for a resource on a new thread and turns the status, the
 * Content-Range header and the body into DownloadCallback events. start() and cancel() share the
 * started, cancelled and connection fields under one lock: start runs at most once and never after
 * cancel, and cancel either reports onCancel for a task that never started or disconnects the open
 * connection so a blocked call fails. The worker thread checks the cancelled flag after
 * connecting, after each read and at the end, and finishWithError turns errors seen after a cancel
 * into onClose.
 */
package app.ads.sdk.core.cache.download;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.AdResource;
import app.ad.error.net.connection.ConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP range request for a movie file, run on its own thread. The answer is reported to the
 * callback: 206 as onRange, 200 as onReset (the whole file follows), 416 as onTotalLength (the
 * offset is at or past the end), then onData per chunk and onComplete at the end of the body.
 * Failures give onDownloadError, and a cancelled task ends with onClose.
 */
public class DownloadTask {
    /**
     * Size of the read buffer; each onData call carries at most this many bytes.
     */
    public static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Matches a 206 Content-Range such as "bytes 0-1023/4096", giving start 0, end 1023 and total
     * 4096 in groups one to three; each group is optional so a missing part can be reported with
     * its own error code.
     */
    private static final Pattern RANGE_206 = Pattern.compile("bytes\\s+(\\d+)?-(\\d+)?/(\\d+|\\*)?");
    private static final Pattern LENGTH_416 = Pattern.compile("bytes\\s+\\*/(\\d+)");

    public final AdResource resource;
    public final DownloadCallback callback;
    public final ConnectionProvider connectionProvider;
    /**
     * Guards started, cancelled and connection, which the caller's thread and the download thread
     * both touch.
     */
    private final Object lock = new Object();
    private boolean started = false;
    private boolean cancelled = false;
    /**
     * Set by the download thread once the connection is open, so cancel() can disconnect it; null
     * before that.
     */
    private HttpURLConnection connection = null;

    public DownloadTask(AdResource resource, DownloadCallback callback, ConnectionProvider connectionProvider) {
        this.resource = resource;
        this.callback = callback;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Requests the file from offset on: length bytes of it, or all the rest when length is 0.
     */
    public void start(final int offset, final int length) {
        synchronized (lock) {
            // A second start(), or a start() after cancel(), does nothing, so at most one thread
            // runs per task.
            if (started || cancelled) {
                return;
            }
            started = true;
        }
        // The request blocks, so it runs on a fresh thread, and every callback from here on comes
        // from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(offset, length);
            }
        }, "DownloadTask").start();
    }

    /** Stops the transfer; a task that has not started is reported by onCancel at once. */
    public void cancel() {
        HttpURLConnection open;
        boolean notStarted;
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // Read under the lock so one outcome follows: onCancel here for a task that never
            // started, or an onClose from the download thread for one that did.
            notStarted = !started;
            open = connection;
        }
        if (notStarted) {
            callback.onCancel();
        } else if (open != null) {
            // Disconnecting makes a blocked connect or read on the download thread throw, and
            // finishWithError then reports onClose. If no connection is published yet, the thread
            // finds the flag after getResponseCode instead.
            open.disconnect();
        }
    }

    private boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    private void download(int offset, int length) {
        HttpURLConnection conn;
        int status;
        try {
            conn = connectionProvider.open(resource.url);
            // Published under the lock so a racing cancel() sees either null or this connection.
            synchronized (lock) {
                connection = conn;
            }
            // An inclusive range: offset 1000 with length 500 asks for "bytes=1000-1499", while
            // length 0 asks for "bytes=1000-", the rest of the file.
            String range = length > 0 ? offset + "-" + (offset + length - 1) : offset + "-";
            conn.setRequestProperty("Range", "bytes=" + range);
            status = conn.getResponseCode();
        } catch (SocketTimeoutException e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_CONNECT_TIMEOUT, null, e));
            return;
        } catch (IOException e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL, null, e));
            return;
        } catch (Throwable e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL_OTHER_EXCEPTION, null, e));
            return;
        }
        try {
            // A cancel() that found no connection to disconnect is caught here, before any event
            // about the answer is sent.
            if (isCancelled()) {
                callback.onClose();
                return;
            }
            String contentRange = conn.getHeaderField("Content-Range");
            if (status == 200) {
                // The server ignored the range and sends the whole file, so the body read below
                // starts at byte 0.
                callback.onReset();
            } else if (status == 206) {
                Matcher m = contentRange == null ? null : RANGE_206.matcher(contentRange);
                boolean matched = m != null && m.find();
                // A header that is missing or does not match is reported as a missing start
                // position; the checks run in order so each absent part gets its own code.
                if (!matched || m.group(1) == null) {
                    callback.onDownloadError(new ErrorInfo(
                            AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206, contentRange));
                    return;
                }
                if (m.group(2) == null) {
                    callback.onDownloadError(new ErrorInfo(
                            AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_END_POSITION_UNAVAILABLE_FOR_206, contentRange));
                    return;
                }
                // A total of "*" means the server does not know the file's length, which the range
                // answer needs.
                if (m.group(3) == null || m.group(3).equals("*")) {
                    callback.onDownloadError(new ErrorInfo(
                            AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206, contentRange));
                    return;
                }
                callback.onRange(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            } else if (status == 416) {
                // The requested offset is at or past the end of the file; the Content-Range
                // carries only the full length.
                Matcher m = contentRange == null ? null : LENGTH_416.matcher(contentRange);
                if (m == null || !m.find()) {
                    callback.onDownloadError(new ErrorInfo(
                            AdErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416, contentRange));
                    return;
                }
                callback.onTotalLength(Integer.parseInt(m.group(1)));
                // A 416 has no body to read, so the task ends here with onComplete, or with
                // onClose if it was cancelled meanwhile.
                if (isCancelled()) {
                    callback.onClose();
                } else {
                    callback.onComplete();
                }
                return;
            } else {
                // Any other status fails the task; the message keeps the number, such as "status:
                // 404", and unexpectedStatus picks the code by its hundreds digit.
                callback.onDownloadError(new ErrorInfo(unexpectedStatus(status), "status: " + status));
                return;
            }
            readBody(conn);
        } finally {
            // Runs on every path once the connection is open, including the early returns for
            // errors and cancellation.
            conn.disconnect();
        }
    }

    private void readBody(HttpURLConnection conn) {
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (SocketTimeoutException e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_TIMEOUT, null, e));
            return;
        } catch (IOException e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_IO_EXCEPTION, null, e));
            return;
        } catch (Throwable e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_OTHER_EXCEPTION, null, e));
            return;
        }
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // read blocks until data arrives, the body ends (-1) or the read fails, as it does
            // after a disconnect by cancel().
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read, so a cancelled task sends no more data and stops with
                // onClose.
                if (isCancelled()) {
                    callback.onClose();
                    return;
                }
                if (n > 0) {
                    // Each chunk gets its own array: the receiver writes it on another thread.
                    callback.onData(Arrays.copyOf(buffer, n), n);
                }
            }
        } catch (IOException e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM_IO_EXCEPTION, null, e));
            return;
        } catch (Throwable e) {
            finishWithError(new ErrorInfo(AdErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM_OTHER_EXCEPTION, null, e));
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // the body has been read or given up on
            }
        }
        // Tells a body that a disconnect cut short, yet still returned -1, apart from one read to
        // its true end.
        if (isCancelled()) {
            callback.onClose();
        } else {
            callback.onComplete();
        }
    }

    /** An error caused by cancel() disconnecting the connection is a close, not a failure. */
    private void finishWithError(ErrorInfo error) {
        // Every connect and read failure goes through here, so the callback gets either onClose or
        // onDownloadError, never both.
        if (isCancelled()) {
            callback.onClose();
        } else {
            callback.onDownloadError(error);
        }
    }

    private static AdErrorCode unexpectedStatus(int status) {
        // Groups by hundreds: 302 gives the 3XX code, 404 the 4XX code, 503 the 5XX code, and any
        // other class, such as 1xx or an unhandled 2xx, the generic code.
        switch (status / 100) {
            case 3:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX;
            case 4:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX;
            case 5:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX;
            default:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE;
        }
    }
}
