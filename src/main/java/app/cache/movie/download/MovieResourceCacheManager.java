/*
 * Schedules progressive movie downloads, running its scheduling steps as tasks posted to handler.
 * Requests become MovieDownloadItems in downloads, and up to maxConcurrent of them are in running.
 * resumeDownloads pauses non-playing work when a playing item waits, moves failed items back to
 * waiting, and calls scheduleNext. scheduleNext prunes items, starts the highest-priority waiting
 * ones and, if nothing runs, posts a TokenCheckTask after the shortest retry backoff. Replacing or
 * clearing pendingToken makes earlier delayed checks do nothing.
 */
package app.cache.movie.download;

import app.ad.error.model.Ad;
import app.ad.error.model.AdResource;
import app.ads.sdk.core.cache.MovieCacheRequest;
import app.ads.sdk.core.cache.Priority;
import app.ad.error.net.connection.ConnectionProvider;
import app.ad.model.MediaConfig;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;
import a.b.a.a.result.Result;

import android.os.Handler;
import android.os.HandlerThread;

import com.five_corp.ad.CreativeType;

import java.util.ArrayList;
import java.util.List;

public class MovieResourceCacheManager {
   public final AdResourceStore loaderFactory;
   public final ConnectionProvider connectionProvider;
   public final int maxConcurrent;

   /**
    * Identity of the latest delayed retry; a TokenCheckTask runs only while its token is still
    * this object.
    */
   public Object pendingToken = null;

   /**
    * Items with at least one ready target, rebuilt by each scheduleNext call.
    */
   public List<MovieDownloadItem> downloads;

   /**
    * Items whose startRequest returned true; RemoveItemTask removes them when their transfer ends.
    */
   public List<MovieDownloadItem> running;
   /**
    * Range length given to new items; 250000 until applyConfig replaces it.
    */
   public int bufferLimit;
   public Handler handler;

   public static void resumeDownloads(MovieResourceCacheManager mgr) {
      // Clearing first means any delayed retry already posted does nothing, since this call
      // reschedules anyway.
      mgr.clearToken();

      boolean hasPlayingWaiting = false;
      for(MovieDownloadItem item : mgr.downloads) {
         if (item.currentPriority() == Priority.PLAYING
             && item.hasPendingTargets()
             && item.isWaiting()) {
            hasPlayingWaiting = true;
            break;
         }
      }

      // A playing item is waiting: pause running downloads that are not for playback
      if (hasPlayingWaiting) {
         for(MovieDownloadItem download : mgr.running) {
            if (download.currentPriority() != Priority.PLAYING) {
               download.pauseTask();
            }
         }
      }

      for(MovieDownloadItem download : mgr.downloads) {
         download.retry();
      }
      mgr.scheduleNext();
   }

   public final void scheduleNext() {
      List<MovieDownloadItem> active = new ArrayList<MovieDownloadItem>();
      for (MovieDownloadItem item : this.downloads) {
         if (item.hasPendingTargets()) {
            active.add(item);
         }
      }
      // Drops FINISHED items and those with no ready target.
      this.downloads = active;

      // Start the highest-priority waiting items up to the concurrency limit
      while (true) {
         if (this.running.size() >= this.maxConcurrent) {
            break;
         }
         MovieDownloadItem best = null;
         for (MovieDownloadItem candidate : this.downloads) {
            if (candidate.isWaiting()) {
               // Priority.compare must be positive to replace best, so among equal priorities the
               // earliest item in downloads wins.
               if (best == null
                   || Priority.compare(
                       candidate.currentPriority(), best.currentPriority()) > 0) {
                  best = candidate;
               }
            }
         }
         if (best == null) {
            break;
         }
         if (best.startRequest()) {
            this.running.add(best);
         }
      }

      // Nothing running: schedule a retry after the shortest backoff among failed items
      if (this.running.isEmpty()) {
         // Long.MAX_VALUE marks that no pending item has failed, and then no retry is posted.
         long minDelay = Long.MAX_VALUE;
         for (MovieDownloadItem item : this.downloads) {
            if (item.hasPendingTargets() && item.isFailed()) {
               minDelay = Math.min(minDelay, item.getRetryDelay());
            }
         }
         if (minDelay != Long.MAX_VALUE) {
            // A new object each time makes every earlier TokenCheckTask fail its equality check.
            this.pendingToken = new Object();
            this.handler.postDelayed(
                new TokenCheckTask(this, this.pendingToken), minDelay);
         }
      }
   }

   public final Result<Boolean> startDownload(AdResource adResource, CachedResource progressiveLoader, final DownloadTarget downloadTarget) {
      MovieDownloadItem downloader = null;
      // Returns false when the target is not ready or the resource is already fully cached; true
      // means the target was added.
      if (!downloadTarget.isReady() || progressiveLoader.isComplete()) {
         return Result.success(false);
      } else {
         // Items are matched by request equality, so several targets share one download of the
         // same resource.
         for(MovieDownloadItem dc : this.downloads) {
            if (dc.request.equals(adResource)) {
               downloader = dc;
               break;
            }
         }

         if (downloader == null) {
            Result<Integer> cachedLengthResult = progressiveLoader.getLength();
            if (!cachedLengthResult.succeeded) {
               return Result.failure(cachedLengthResult.error);
            }

            Integer cachedLength = cachedLengthResult.value;
            // A new item resumes from the cached length and uses the current bufferLimit as its
            // range length.
            downloader = new MovieDownloadItem(adResource, progressiveLoader, cachedLength.intValue(), this.connectionProvider, this, this.bufferLimit);
            this.downloads.add(downloader);
         }

         downloader.addTarget(downloadTarget);
         return Result.success(true);
      }
   }

   public final Result<Boolean> checkRequest(MovieCacheRequest request) {
      // Returns false without error for a missing ad, an invalid request, a non-movie creative or
      // a fully cached resource. A limited ad with maxBytes 500000 and 500000 bytes cached also
      // returns false.
      Ad ad = request.getAd();
      if (ad == null) {
         return Result.success(false);
      } else if (!request.isValid()) {
         return Result.success(false);
      } else if (ad.creativeType != CreativeType.MOVIE) {
         return Result.success(false);
      } else {
         AdResource resource = ad.resource;
         CachedResource loader = this.loaderFactory.getResource(resource);
         if (loader.isComplete()) {
            return Result.success(false);
         } else {
            Result<Integer> cachedLengthResult = loader.getLength();
            if (!cachedLengthResult.succeeded) {
               return Result.failure(cachedLengthResult.error);
            }

            Integer cachedLength = cachedLengthResult.value;
            if (ad.isLimited() && cachedLength >= ad.config.maxBytes) {
               return Result.success(false);
            } else {
               RequestTarget target = new RequestTarget(request);
               return this.startDownload(resource, loader, target);
            }
         }
      }
   }

   public MovieResourceCacheManager(AdResourceStore loaderFactory, ConnectionProvider connectionProvider) {
      this.downloadThread = new HandlerThread("MovieResourceCacheDownloadManager");
      this.loaderFactory = loaderFactory;
      this.connectionProvider = connectionProvider;
      // At most two items are started at once.
      this.maxConcurrent = 2;
      this.downloads = new ArrayList<>();
      this.running = new ArrayList<>();
      this.bufferLimit = 250000;
   }

   public final HandlerThread downloadThread;

   public final void clearToken() {
      this.pendingToken = null;
   }

   public void applyConfig(MediaConfig model) {
      bufferLimit = model.movieBufferBytes;
   }
}
