/*
 * Download target for playback, holding a PLAYING-priority request and a weak reference to the
 * player callback. Events are forwarded to the callback cast to FileStreamMediator. Once the
 * callback is collected, events are dropped and canReadFrom returns false, so the item stops
 * chaining ranges for it.
 */
package app.cache.movie.download;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;
import app.ads.sdk.core.cache.MovieCacheRequest;
import app.ads.sdk.core.cache.Priority;
import app.media.mp4.decoder.FileStreamMediator;

import java.lang.ref.WeakReference;

public class PlayerTarget implements DownloadTarget {
   public final MovieCacheRequest request;
   public final WeakReference<PlayerCallback> listener;

   @Override
   public void onStart(int startOffset, boolean lengthKnown, DownloadListener downloadListener, boolean waitingForStart) {
      PlayerCallback callback = this.listener.get();
      if (callback != null) {
         ((FileStreamMediator)callback).setDownloadState(startOffset, lengthKnown, downloadListener, waitingForStart);
      }
   }

   @Override
   public void onBytes(byte[] data, int offsetInData, int size, int offsetInFile) {
      PlayerCallback callback = this.listener.get();
      if (callback != null) {
         ((FileStreamMediator)callback).onDownloadData(data, offsetInData, size, offsetInFile);
      }

   }

   @Override
   public boolean isReady() {
      return this.request.isValid();
   }

   @Override
   public boolean canReadFrom(int offset) {
      PlayerCallback callback = this.listener.get();
      // The mediator decides whether the offset is still in use; onComplete uses this to continue
      // or stop the download.
      return callback == null ? false : ((FileStreamMediator)callback).isInUse(offset);
   }

   @Override
   public void onDownloadComplete() {
      PlayerCallback callback = this.listener.get();
      if (callback != null) {
         ((FileStreamMediator)callback).onDownloadComplete();
      }

   }

   @Override
   public void onDownloadStopped() {
      PlayerCallback callback = this.listener.get();
      // A stopped download makes the mediator request a resume.
      if (callback != null) {
         ((FileStreamMediator)callback).markResumeRequested();
      }

   }

   @Override
   public boolean isComplete() {
      Ad ad = this.request.getAd();
      // A limited ad never counts as a whole-file target, so ranges keep the item's length limit.
      return ad != null && this.request.isValid() && !ad.isLimited();
   }

   @Override
   public Priority getPriority() {
      return this.request.priority;
   }

   public PlayerTarget(AdContent entry, PlayerCallback callback) {
      // The callback is held weakly, so a registered target does not keep the player alive.
      this.request = new MovieCacheRequest(null, entry, Priority.PLAYING);
      this.listener = new WeakReference<>(callback);
   }
}
