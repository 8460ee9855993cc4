/*
 * Delayed retry check: runs resumeDownloads only if its token is still the manager's pendingToken,
 * so retries replaced by a later schedule or clear are skipped.
 */
package app.cache.movie.download;

public class TokenCheckTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final Object token;

    @Override
    public void run() {
        if (this.token.equals(this.manager.pendingToken)) {
            MovieResourceCacheManager.resumeDownloads(this.manager);
        }
    }

    public TokenCheckTask(MovieResourceCacheManager downloadManager, Object obj) {
        this.manager = downloadManager;
        this.token = obj;
    }
}
