package app.media.result;

/**
 * Reference count of a shared reader. Each holder retains it once and releases it when done.
 */
public class RefCounter {

    private int count;

    public synchronized void retain() {
        count++;
    }

    /**
     * @return true when the last reference has been released.
     */
    public synchronized boolean release() {
        if (count > 0) {
            count--;
        }
        return count == 0;
    }
}
