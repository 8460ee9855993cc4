/*
 * Runnable that runs a full resumeDownloads on the manager when posted to its handler.
 */
package app.cache.movie.download;

public class ScheduleTask implements Runnable {
    public final MovieResourceCacheManager manager;

    public ScheduleTask(MovieResourceCacheManager downloadManager) {
        this.manager = downloadManager;
    }

    @Override
    public void run() {
        MovieResourceCacheManager.resumeDownloads(this.manager);
    }
}
