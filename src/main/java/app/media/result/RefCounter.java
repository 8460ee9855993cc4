package app.media.result;

/**
 * Reference count of a shared reader. Each holder retains it once and releases it when done.
 */
public class RefCounter {
    public synchronized void retain() {
    }
}
