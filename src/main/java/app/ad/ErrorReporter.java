/*
 * Sends error and warning reports off the calling thread, but only while the current media config
 * enables error reports. Each report is a map of short keys to text. reportWarning and
 * reportException build these maps, and report posts a ReportSender to a single background
 * HandlerThread that is created lazily. The lock stops the thread and handler from being created
 * twice.
 */
package app.ad;

import app.ad.model.MediaConfig;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter {
    public static final String TAG = "a.b.a.fc";
    public static final Object lock = new Object();
    public static HandlerThread thread;
    public static Handler handler;

    /**
     * The config is read from the shared AdInitializer on every call, so reports are dropped until
     * a snapshot exists and whenever the snapshot disables them. Any failure while posting is
     * swallowed.
     */
    public static void report(Map<String, String> errorInfo) {
        String tag;
        synchronized (lock) {
            tag = TAG;
            MediaConfig adConfig = ServiceLocator.getInstance().adInitializer.stateManager.snapshot;
            if (adConfig == null || !adConfig.errorReportsEnabled) {
                tag = TAG;
                return;
            }
            try {
                if (thread == null) {
                    thread = new HandlerThread(TAG);
                    thread.start();
                }
                if (handler == null) {
                    handler = new Handler(thread.getLooper());
                }
                handler.post(new ReportSender(errorInfo));
            } catch (Throwable e) {
                tag = TAG;
            }
        }
        tag = TAG;
    }

    public static void reportWarning(String warning) {
        String warningKey = "wa";
        Map<String, String> errors = new HashMap<>();
        errors.put(warningKey, warning);
        report(errors);
    }

    public static void reportException(Throwable e) {
        String errorKey = "err";
        String stackKey = "st";
        Map<String, String> errors = new HashMap<>();
        errors.put(errorKey, e.toString());
        errors.put(stackKey, Log.getStackTraceString(e));

        report(errors);
    }
}
