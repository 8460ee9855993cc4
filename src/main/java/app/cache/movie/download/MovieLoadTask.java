/*
 * Runnable that starts playback-driven caching for a movie ad entry. It gets the entry's cached
 * resource, wraps the player callback in a PLAYING-priority PlayerTarget and registers it with
 * startDownload. A successful true result runs resumeDownloads, which can pause non-playing
 * downloads in favour of this one.
 */
package app.cache.movie.download;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;
import app.ad.error.model.AdResource;
import app.ad.error.resource.CachedResource;
import a.b.a.a.result.Result;

import com.five_corp.ad.CreativeType;

public class MovieLoadTask implements Runnable {
    public final MovieResourceCacheManager manager;
    public final AdContent entry;
    public final PlayerCallback listener;

    @Override
    public void run() {
        Ad ad = this.entry.ad;
        // Other creative types have no movie file to stream, so nothing is registered.
        if (ad.creativeType != CreativeType.MOVIE) {
            return;
        }
        AdResource adResource = ad.resource;
        CachedResource progressiveLoader =
            this.manager.loaderFactory.getResource(adResource);
        PlayerTarget downloadTarget = new PlayerTarget(this.entry, this.listener);
        Result<Boolean> result = this.manager.startDownload(adResource,
            progressiveLoader, downloadTarget);
        if (result.succeeded) {
            if (result.value.booleanValue()) {
                MovieResourceCacheManager.resumeDownloads(this.manager);
            }
        }
    }

    public MovieLoadTask(MovieResourceCacheManager cacheManager, AdContent entry, PlayerCallback callback) {
        this.manager = cacheManager;
        this.entry = entry;
        this.listener = callback;
    }
}
