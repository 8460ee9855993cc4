/*
 * Runs the progressive download of one resource: it requests ranges from the stored offset, writes
 * received bytes through a FileSink and forwards them to every DownloadTarget. startRequest moves
 * WAITING to RUNNING. onComplete then either finishes (FINISHED), chains the next range, or stops
 * (STOPPING) when no target wants more data. Errors set FAILED, and retry returns the item to
 * WAITING. Mutable fields are guarded by lock, and the list and writer are copied out before
 * targets or sinks are called outside it. End-of-transfer callbacks post RemoveItemTask so the
 * manager frees the running slot and reschedules.
 */
package app.cache.movie.download;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.AdResource;
import app.ads.sdk.core.cache.Priority;
import app.ads.sdk.core.cache.download.DownloadCallback;
import app.ads.sdk.core.cache.download.DownloadTask;
import app.ad.error.net.connection.ConnectionProvider;
import a.b.a.a.file.FileSink;
import a.b.a.a.file.WriteTask;
import app.ad.error.resource.CachedResource;
import app.ads.sdk.core.resource.LoadUpdateTask;
import a.b.a.a.result.Result;

import java.util.ArrayList;
import java.util.List;

public class MovieDownloadItem implements DownloadCallback, FileSink.WriterCallback, CachedResource.LoadListener {
   public final AdResource request;
   public final CachedResource loader;
   public final ConnectionProvider connectionProvider;
   public final MovieResourceCacheManager manager;
   /**
    * Byte length passed when starting a range request; 0 is passed instead once some target wants
    * the complete file.
    */
   public final int rangeLength;
   public final Object lock;
   public final DownloadListener callbacks;
   public DownloadTask currentTask;
   public FileSink currentWriter;
   /**
    * Replaced with a new list rather than mutated, so a reference copied under lock can be
    * iterated outside it.
    */
   public List<DownloadTarget> targets;
   /**
    * True when the current response reaches the last byte of the resource; decides whether
    * onComplete finishes or chains another range.
    */
   public boolean complete;
   public int retryCount;
   public boolean hasCompleteTarget;
   /**
    * File offset just past the last byte received in the current response; onRange and onReset set
    * it to the response start.
    */
   public int bytesWritten;
   /**
    * Bytes stored contiguously from the start of the file; each new range and writer starts here.
    */
   public int downloadedBytes;
   public boolean lengthKnown;
   public MovieDownloadItem.State state;

   @Override
   public void onCancel() {
      // Only posts a reschedule; state is left as it is.
      this.manager.handler.post(new RemoveItemTask(this.manager, this));
   }

   @Override
   public void onClose() {
      FileSink writer = null;
      synchronized(this.lock) {
         this.currentTask = null;
         writer = this.currentWriter;
         this.currentWriter = null;
         // A running item whose connection closed goes back to WAITING so scheduleNext can start
         // it again.
         if (this.state == MovieDownloadItem.State.RUNNING) {
            this.state = MovieDownloadItem.State.WAITING;
         }
      }

      if (writer != null) {
         writer.closeAsync();
      }

      this.manager.handler.post(new RemoveItemTask(this.manager, this));
   }

   @Override
   public void onDownloadError(ErrorInfo error) {
      this.setFailed(error);
      this.manager.handler.post(new RemoveItemTask(this.manager, this));
   }

   @Override
   public void onComplete() {
      FileSink writer = null;
      int offset;
      boolean originalComplete;
      boolean hasComplete;
      List<DownloadTarget> targets;
      boolean targetsNeedDownload;
      synchronized(this.lock) {
         // Completion is ignored unless running, so a failed or stopped item does not chain
         // another range.
         if (this.state != MovieDownloadItem.State.RUNNING) {
            return;
         }

         writer = this.currentWriter;
         offset = this.downloadedBytes;
         originalComplete = this.complete;
         hasComplete = this.hasCompleteTarget;
         targets = this.targets;
         targetsNeedDownload = false;
         // The last response reached the end: the item finishes and stops being a scheduling
         // candidate.
         if (originalComplete) {
            this.state = MovieDownloadItem.State.FINISHED;
            this.lengthKnown = true;
            this.currentTask = null;
            this.currentWriter = null;
         }
      }

      if (originalComplete) {
         if (writer != null) {
            writer.closeAsync();
         }

         for(DownloadTarget target : targets) {
            target.onDownloadComplete();
         }

         // Tells the cached resource, on its own handler, that loading progressed.
         this.loader.handler.post(new LoadUpdateTask(this.loader, this));
         this.manager.handler.post(new RemoveItemTask(this.manager, this));
      } else {
         // Continue downloading only while some target still needs data from this offset
         for(DownloadTarget target : targets) {
            if (target.isReady() && target.canReadFrom(offset)) {
               targetsNeedDownload = true;
               break;
            }
         }

         if (targetsNeedDownload) {
            DownloadTask downloadTask =
                new DownloadTask(this.request, this, this.connectionProvider);
            synchronized(this.lock) {
               this.currentTask = downloadTask;
            }

            // Chains the next range from the stored offset without going through the scheduler;
            // the item stays RUNNING.
            downloadTask.start(offset, hasComplete ? 0 : this.rangeLength);
         } else {
            synchronized(this.lock) {
               // STOPPING lets addTarget revive the item through markWaiting if a later target
               // needs data from this offset.
               this.state = MovieDownloadItem.State.STOPPING;
               this.currentTask = null;
               this.currentWriter = null;
            }

            if (writer != null) {
               writer.closeAsync();
            }

            for(DownloadTarget target : targets) {
               target.onDownloadStopped();
            }

            this.manager.handler.post(new RemoveItemTask(this.manager, this));
         }
      }

   }

   /**
    * Moves a STOPPING item back to WAITING; any other state leaves it unchanged and posts nothing.
    */
   public final void markWaiting() {
      synchronized(this.lock) {
         if (this.state != MovieDownloadItem.State.STOPPING) {
            return;
         }

         this.state = MovieDownloadItem.State.WAITING;
      }

      // ClearTokenTask reruns scheduleNext, which can then start this item again.
      this.manager.handler.post(new ClearTokenTask(this.manager));
   }

   @Override
   public void onData(byte[] data, int size) {
      int offset;
      int downloaded;
      FileSink writer = null;
      List<DownloadTarget> targets = null;
      synchronized(this.lock) {
         // offset is the file position of this chunk's first byte. For example, with
         // downloadedBytes 1000, bytesWritten 800 and size 300, bytesWritten becomes 1100, and
         // only the last 100 bytes are new.
         offset = this.bytesWritten;
         downloaded = this.downloadedBytes;
         this.bytesWritten += size;
         // Skip chunks that only repeat already stored bytes
         if (this.bytesWritten <= this.downloadedBytes) {
            return;
         }
         writer = this.currentWriter;
         this.downloadedBytes = this.bytesWritten;
         targets = this.targets;
      }

      if (writer == null) {
         // The writer opens lazily at the stored offset; if opening fails, the item fails and the
         // task is cancelled.
         Result<FileSink> writerResult = this.loader.open(downloaded, this);
         if (!writerResult.succeeded) {
            this.fail(writerResult.error);
            return;
         }
         writer = writerResult.value;
         synchronized(this.lock) {
            this.currentWriter = writer;
         }
      }

      // In the example toSkip is 200 and toWrite is 100, so the file and every target get bytes
      // 200 to 299 of data at file offset 1000.
      int toSkip = downloaded - offset;
      int toWrite = size - toSkip;
      writer.handler.post(new WriteTask(writer, data, toSkip, toWrite));

      for(DownloadTarget target : targets) {
         target.onBytes(data, toSkip, toWrite, downloaded);
      }

   }

   @Override
   public void onWriteError(ErrorInfo error) {
      FileSink writer = null;
      synchronized(this.lock) {
         this.currentTask = null;
         writer = this.currentWriter;
         this.currentWriter = null;
      }

      if (writer != null) {
         writer.closeAsync();
      }

      this.setFailed(error);
      this.manager.handler.post(new RemoveItemTask(this.manager, this));
   }

   /**
    * existingLength seeds downloadedBytes so the first range resumes after cached bytes. A
    * complete loader starts the item FINISHED, so startRequest never runs it.
    */
   public MovieDownloadItem(AdResource request, CachedResource loader, int existingLength, ConnectionProvider connectionProvider, MovieResourceCacheManager manager, int rangeLength) {
      this.request = request;
      this.loader = loader;
      this.connectionProvider = connectionProvider;
      this.manager = manager;
      this.rangeLength = rangeLength;
      this.lock = new Object();
      this.currentTask = null;
      this.currentWriter = null;
      this.targets = new ArrayList();
      this.complete = false;
      this.retryCount = 0;
      this.hasCompleteTarget = false;
      this.downloadedBytes = existingLength;
      this.lengthKnown = loader.isComplete();
      this.state = this.lengthKnown ? MovieDownloadItem.State.FINISHED : MovieDownloadItem.State.WAITING;
      this.callbacks = new ItemListener(this);
   }

   /**
    * Starts at DEFAULT and considers only ready targets, so an empty list or one with no ready
    * targets yields DEFAULT.
    */
   public static Priority highestPriority(List<DownloadTarget> targets) {
      Priority priority = Priority.DEFAULT;

      for(DownloadTarget target : targets) {
         if (target.isReady() && Priority.compare(priority, target.getPriority()) < 0) {
            priority = target.getPriority();
         }
      }

      return priority;
   }

   /**
    * The whole resource counts as complete only if the stored bytes already cover contentLength;
    * otherwise the download fails with a size mismatch.
    */
   @Override
   public void onTotalLength(int contentLength) {
      boolean sizeMatch = false;
      synchronized(this.lock) {
         if (this.downloadedBytes >= contentLength) {
            this.complete = true;
            sizeMatch = true;
         }
      }

      if (!sizeMatch) {
         this.fail(new ErrorInfo(AdErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE));
      }

   }

   /**
    * A response starting past downloadedBytes would leave a gap in the file, so it fails. A range
    * 0 to 999 of 1000 total bytes sets complete, because 999 + 1 equals 1000.
    */
   @Override
   public void onRange(int startOffset, int endOffset, int totalBytes) {
      ErrorInfo error = null;
      synchronized(this.lock) {
         if (this.downloadedBytes < startOffset) {
            error = new ErrorInfo(AdErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
         }

         this.complete = endOffset + 1 == totalBytes;
         // Rewinds bytesWritten to the response start so onData can work out how much of each
         // chunk is already stored.
         this.bytesWritten = startOffset;
      }

      if (error != null) {
         this.fail(error);
      }

   }

   /**
    * Prunes targets that are no longer ready and appends the new one. hasCompleteTarget never
    * resets once set, so later ranges keep passing 0 as the length.
    */
   public void addTarget(DownloadTarget target) {
      boolean complete = target.isComplete();
      boolean lengthKnown;
      int startOffset;
      boolean isStopping = false;
      synchronized(this.lock) {
         List<DownloadTarget> newTargets = new ArrayList();

         for(DownloadTarget t : this.targets) {
            if (t.isReady()) {
               newTargets.add(t);
            }
         }

         newTargets.add(target);
         this.targets = newTargets;
         if (!this.hasCompleteTarget && complete) {
            this.hasCompleteTarget = true;
         }

         isStopping = this.state == MovieDownloadItem.State.STOPPING;
         lengthKnown = this.lengthKnown;
         startOffset = this.downloadedBytes;
      }

      // A stopped item restarts only when the new target wants data from the stored offset.
      // Otherwise the target starts with the last flag true and the item stays STOPPING.
      if (!isStopping) {
         target.onStart(startOffset, lengthKnown, this.callbacks, false);
      } else if (target.canReadFrom(startOffset)) {
         target.onStart(startOffset, lengthKnown, this.callbacks, false);
         this.markWaiting();
      } else {
         target.onStart(startOffset, lengthKnown, this.callbacks, true);
      }

   }

   @Override
   public void onError(ErrorInfo error) {
      this.fail(error);
   }

   @Override
   public void onWriteComplete() {
   }

   /**
    * Marks FAILED before cancelling, so a completion arriving afterwards is ignored by onComplete.
    */
   public final void fail(ErrorInfo cause) {
      this.setFailed(cause);
      DownloadTask task = null;
      synchronized(this.lock) {
         task = this.currentTask;
      }

      if (task != null) {
         task.cancel();
      }

   }

   @Override
   public void onReset() {
      // The response restarts at byte 0: rewinding bytesWritten makes onData skip bytes already
      // stored, and complete lets onComplete finish.
      synchronized(this.lock) {
         this.complete = true;
         this.bytesWritten = 0;
      }
   }

   public final void setFailed(ErrorInfo error) {
      synchronized(this.lock) {
         this.state = MovieDownloadItem.State.FAILED;
      }
   }

   // Base delay depends on the highest target priority and doubles with every retry
   public long getRetryDelay() {
      List<DownloadTarget> targets = null;
      int retry = 0;
      synchronized(this.lock) {
         targets = this.targets;
         retry = this.retryCount;
      }

      Priority prio = highestPriority(targets);
      long base;
      switch(prio) {
      case DEFAULT:
         base = 15000L;
         break;
      case LOADED:
         base = 1000L;
         break;
      case PLAYING:
         base = 200L;
         break;
      default:
         base = 15000L;
      }

      // The shift is capped at 10 retries. For example, LOADED with 3 retries gives 1000 << 3 =
      // 8000 ms, and the largest delay is 15000 << 10 = 15360000 ms.
      return base << Math.min(retry, 10);
   }

   /**
    * Cancels only a running item's task; resumeDownloads uses it to free bandwidth for playback.
    */
   public void pauseTask() {
      DownloadTask task = null;
      synchronized(this.lock) {
         if (this.state != MovieDownloadItem.State.RUNNING) {
            return;
         }

         task = this.currentTask;
      }

      task.cancel();
   }

   public Priority currentPriority() {
      List<DownloadTarget> targets = null;
      synchronized(this.lock) {
         targets = this.targets;
      }

      return highestPriority(targets);
   }

   public boolean hasPendingTargets() {
      List<DownloadTarget> targets = null;
      synchronized(this.lock) {
         // FINISHED items report no pending targets, so scheduleNext drops them from downloads.
         if (this.state == MovieDownloadItem.State.FINISHED) {
            return false;
         }
         targets = this.targets;
      }

      for(DownloadTarget target : targets) {
         if (target.isReady()) {
            return true;
         }
      }

      return false;
   }

   public boolean isFailed() {
      synchronized(this.lock) {
         return this.state == MovieDownloadItem.State.FAILED;
      }
   }

   public boolean isWaiting() {
      synchronized(this.lock) {
         return this.state == MovieDownloadItem.State.WAITING;
      }
   }

   /**
    * Only a FAILED item goes back to WAITING; the higher retryCount doubles its next backoff.
    */
   public void retry() {
      synchronized(this.lock) {
         if (this.state != MovieDownloadItem.State.FAILED) {
            return;
         }

         this.state = MovieDownloadItem.State.WAITING;
         ++this.retryCount;
      }

   }

   /**
    * Returns false unless WAITING, so the scheduler adds an item to running only when this call
    * started a task.
    */
   public boolean startRequest() {
      DownloadTask task = null;
      int startOffset = 0;
      boolean hasComplete = false;
      synchronized(this.lock) {
         if (this.state != MovieDownloadItem.State.WAITING) {
            return false;
         }

         startOffset = this.downloadedBytes;
         hasComplete = this.hasCompleteTarget;
      }

      task = new DownloadTask(this.request, this, this.connectionProvider);
      synchronized(this.lock) {
         this.state = MovieDownloadItem.State.RUNNING;
         this.currentTask = task;
      }

      task.start(startOffset, hasComplete ? 0 : this.rangeLength);
      return true;
   }

   private static enum State {
      WAITING,
      RUNNING,
      STOPPING,
      FINISHED,
      FAILED;
   }
}
