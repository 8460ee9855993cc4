/*
 * Runnable that sends a LOADED-priority cache request for one ad entry through checkRequest. Only
 * a successful true result, meaning a target was added to a download, triggers resumeDownloads.
 */
package app.cache.movie.download;

import app.ad.error.AdContent;
import app.ads.sdk.core.cache.MovieCacheRequest;
import app.ads.sdk.core.cache.Priority;
import a.b.a.a.result.Result;

public class LoadMovieTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final AdContent entry;

    @Override
    public void run() {
        MovieCacheRequest request = new MovieCacheRequest(null, entry, Priority.LOADED);
        Result<Boolean> result = this.manager.checkRequest(request);
        if (result.succeeded) {
            if (result.value.booleanValue()) {
                MovieResourceCacheManager.resumeDownloads(this.manager);
            }
        }
    }

    public LoadMovieTask(MovieResourceCacheManager mgr, AdContent entry) {
        this.manager = mgr;
        this.entry = entry;
    }
}
