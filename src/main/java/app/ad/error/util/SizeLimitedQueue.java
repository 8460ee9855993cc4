package app.ad.error.util;

/** A queue bounded to capacity elements. The SDK builds one with capacity 3. */
public class SizeLimitedQueue {
    public SizeLimitedQueue(int capacity) {
    }
}
