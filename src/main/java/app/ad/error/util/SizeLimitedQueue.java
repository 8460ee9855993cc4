package app.ad.error.util;

/** A queue bounded to capacity elements. The SDK builds one with capacity 3 and does not use it yet. */
public class SizeLimitedQueue {
    public SizeLimitedQueue(int capacity) {
    }
}
