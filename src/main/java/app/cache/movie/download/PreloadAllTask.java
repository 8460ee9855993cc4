/*
 * Runnable that issues a DEFAULT-priority cache request for each Ad in items. It calls
 * resumeDownloads once if any request added a target. Failed checks are skipped, so one bad item
 * does not stop the rest.
 */
package app.cache.movie.download;

import app.ad.error.model.Ad;
import app.ads.sdk.core.cache.MovieCacheRequest;
import app.ads.sdk.core.cache.Priority;
import a.b.a.a.result.Result;

import java.util.List;

public class PreloadAllTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final List items;

    @Override
    public void run() {
        boolean startedAny = false;
        for (Object item : this.items) {
            // Each element is cast to Ad; an element of another type throws ClassCastException.
            MovieCacheRequest request = new MovieCacheRequest((Ad) item, null, Priority.DEFAULT);
            Result<Boolean> result = this.manager.checkRequest(request);
            if (!result.succeeded) {
                continue;
            }
            if (result.value.booleanValue()) {
                startedAny = true;
            }
        }
        if (startedAny) {
            MovieResourceCacheManager.resumeDownloads(this.manager);
        }
    }

    public PreloadAllTask(MovieResourceCacheManager cacheManager, List items) {
        this.manager = cacheManager;
        this.items = items;
    }
}
