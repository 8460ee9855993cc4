/*
 * Runnable posted by a download item when its transfer ends or is cancelled: removes the item from
 * running, freeing a slot, and reruns scheduleNext.
 */
package app.cache.movie.download;

public class RemoveItemTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final MovieDownloadItem item;

    @Override
    public void run() {
        this.manager.running.remove(this.item);
        this.manager.scheduleNext();
    }

    public RemoveItemTask(MovieResourceCacheManager mgr, MovieDownloadItem item) {
        this.manager = mgr;
        this.item = item;
    }
}
