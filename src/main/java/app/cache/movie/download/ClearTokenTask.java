/*
 * Runnable posted to the manager's handler that clears the pending retry token and reruns
 * scheduling, so an earlier delayed token check does nothing.
 */
package app.cache.movie.download;

public class ClearTokenTask implements Runnable {
    public final MovieResourceCacheManager manager;

    @Override
    public void run() {
        MovieResourceCacheManager mgr = this.manager;
        mgr.pendingToken = null;
        mgr.scheduleNext();
    }

    public ClearTokenTask(MovieResourceCacheManager mgr) {
        this.manager = mgr;
    }
}
