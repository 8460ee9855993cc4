/*
 * Ad view that plays a video creative by driving a state machine over a MoviePlayer. Attach,
 * visibility and viewability events call prepareOnVisibilityChange, which moves the state from
 * IDLE to PREPARING and asks the player to prepare. The player's prepare callback moves the state
 * on, registers the view as a poller and refreshes. Each refresh weighs the visible ratio against
 * the ad's minimum, together with the paused and autoplay flags, to start or pause the player, and
 * forwards position and timing to the AdEventSink. The state is shared by these callbacks, while
 * paused is guarded by the inherited lock in updatePaused, isPaused and reset.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.ErrorInfo;
import app.cache.movie.download.MovieResourceCacheManager;
import app.ad.error.model.PlayerType;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;
import app.ad.error.resource.ImageLoader;
import app.ad.model.MediaConfig;
import app.video.texture.VideoTextureHost;
import app.ad.error.thread.LooperPool;
import app.ad.error.ui.PlayerHelper;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.five_corp.ad.MoviePlayer;

public class VideoAdView extends AdContentView implements PlayerHelper.PlayerCallbacks, MoviePlayer.MoviePlayerCallbacks {
   public final Context context;
   /**
    * Unique per instance: the class name followed by this object's identity hash code.
    */
   public final String tag = VideoAdView.class.getName() + System.identityHashCode(this);
   public final Logger errorHandler;
   public final EventDispatcher listener;
   public final AdResourceStore factory;
   public final MovieResourceCacheManager sessionInfo;
   public final AdContent adData;
   public final CachedResource loader;
   public final AdEventSink eventListener;
   public final LooperPool looperPool;
   public final MoviePlayer player;
   /**
    * While true, refresh will not start playback and pauses a player that is playing.
    */
   public boolean paused;
   /**
    * Inverse of the constructor's autoplay argument; while true, refresh never starts playback.
    */
   public boolean autoplayOff;
   public int position;
   /**
    * Starts at IDLE and is advanced only by refresh, setPaused, prepareOnVisibilityChange and the
    * player callbacks.
    */
   public VideoAdView.PlayerState state;
   /**
    * Starts as true whatever the constructor's muted argument is; that argument goes only to the
    * superclass. setMuted and the prepare callback pass this value to setAudible.
    */
   public boolean muted;

   public VideoAdView(Context context, Logger errorHandler, EventDispatcher listener, AdResourceStore factory, AdContent adData, MovieResourceCacheManager sessionInfo, AdEventSink eventListener, AdContentView.LayoutSpec adLayout, boolean muted, long adOffset, PollScheduler handler, ImageLoader imageProvider, MediaConfig slot, LooperPool looperPool, boolean autoplay) {
      super(context, adData.ad.size, adLayout, handler, slot, muted);
      this.state = VideoAdView.PlayerState.IDLE;
      this.muted = true;
      this.errorHandler = errorHandler;
      this.context = context;
      this.listener = listener;
      this.factory = factory;
      this.sessionInfo = sessionInfo;
      this.adData = adData;
      this.eventListener = eventListener;
      this.looperPool = looperPool;
      // Cached media resource looked up in the store by the ad's resource key. It is handed to
      // whichever player is built below.
      this.loader = this.factory.getResource(adData.ad.resource);
      this.paused = false;
      this.autoplayOff = !autoplay;
      // The same texture host is given to the helper and to the player.
      VideoTextureHost textureHost = new VideoTextureHost(context, errorHandler);
      PlayerHelper playerHelper = new PlayerHelper(context, this, this, this.adLayout, imageProvider, adData.ad.resource, textureHost);
      MoviePlayer movie;
      // The plain VideoPlayer is used below API 16 or for any player type other than
      // partial-cache. Only partial-cache on API 16 and up gets a MoviePlayerImpl, which needs a
      // pooled looper.
      if (Build.VERSION.SDK_INT < 16 || adData.ad.playerType != PlayerType.PARTIAL_CACHE_PLAYER) {
         movie = new VideoPlayer(this, this.loader, playerHelper, textureHost);
      } else {
         // Take the next pooled looper, wrapping around to the first one when the pool is exhausted
         LooperPool pool = this.looperPool;
         Looper looper;
         // The pool is handed out round-robin. With three threads, indices 0, 1 and 2 are taken in
         // turn, leaving nextIndex at 3; the next view then gets thread 0 and nextIndex becomes 1.
         if (pool.nextIndex < pool.threads.size()) {
            HandlerThread thread = pool.threads.get(pool.nextIndex);
            pool.nextIndex++;
            looper = thread.getLooper();
         } else if (pool.threads.isEmpty()) {
            looper = null;
         } else {
            HandlerThread thread = pool.threads.get(0);
            pool.nextIndex = 1;
            looper = thread.getLooper();
         }
         if (looper != null) {
            movie = new MoviePlayerImpl(this, this.loader, adData, sessionInfo, listener, playerHelper, textureHost, looper);
         } else {
            movie = new VideoPlayer(this, this.loader, playerHelper, textureHost);
         }
      }

      this.player = movie;
      this.state = VideoAdView.PlayerState.IDLE;
   }

   /**
    * Playback should run only when isAboveThreshold accepts the visible ratio against the ad's
    * minimum and the view is neither paused nor blocked from autoplay. At most one state
    * transition happens per call.
    */
   @Override
   public void refresh() {
      double minViewableRatio = this.adData.ad.minViewableRatio;
      double visibleRatio = this.getVisibleRatio();
      boolean shouldPlay = ViewUtils.isAboveThreshold(visibleRatio, minViewableRatio) && !this.paused && !this.autoplayOff;
      if (this.state == VideoAdView.PlayerState.PLAYING && !shouldPlay) {
         this.state = VideoAdView.PlayerState.PAUSED;
         this.player.pause();
      } else if (this.state == VideoAdView.PlayerState.FIRST_FRAME_RENDERED && shouldPlay) {
         this.state = VideoAdView.PlayerState.PLAYING;
         this.player.start();
         this.eventListener.onLoaded();
      } else if (this.state == VideoAdView.PlayerState.PAUSED && shouldPlay) {
         // Resuming from PAUSED also reports the player's position through reportProgress.
         this.state = VideoAdView.PlayerState.PLAYING;
         this.player.start();
         this.reportProgress(this.player.getPosition());
      } else if (this.state == VideoAdView.PlayerState.PREPARED_FOR_REPLAY && shouldPlay) {
         this.state = VideoAdView.PlayerState.PLAYING;
         this.player.start();
      }

      // Every refresh while PLAYING, including one that has just started the player, sends the
      // current position to onThirdQuartile.
      if (this.state == VideoAdView.PlayerState.PLAYING) {
         this.eventListener.onThirdQuartile(this.player.getPosition());
      }

      // Time and visible ratio go to the sink on every refresh, whatever the state.
      this.eventListener.onTimeUpdated(System.currentTimeMillis(), visibleRatio);
   }

   /**
    * Moves any state, including ERROR or PLAYBACK_COMPLETED, to PREPARING_FOR_REPLAY and resets
    * the player. A later prepare callback then yields PREPARED_FOR_REPLAY, and refresh can restart
    * playback from there.
    */
   @Override
   public void setPaused(boolean paused) {
      this.state = VideoAdView.PlayerState.PREPARING_FOR_REPLAY;
      this.paused = paused;
      this.player.reset();
   }

   /**
    * An unchanged flag returns at once without refreshing. After a change, refresh runs outside
    * the lock.
    */
   public final void updatePaused(boolean paused) {
      synchronized (this.lock) {
         if (this.paused == paused) {
            return;
         }
         this.paused = paused;
      }
      this.refresh();
   }

   @Override
   public boolean isPaused() {
      synchronized (this.lock) {
         return this.paused;
      }
   }

   @Override
   public void setMuted(boolean muted) {
      if (this.muted != muted) {
         this.muted = muted;
         this.player.setAudible(this.muted);
      }
   }

   public boolean isMuted() {
      return this.muted;
   }

   /**
    * Returns the player's current position, not the PlayerState.
    */
   @Override
   public int getState() {
      return this.player.getPosition();
   }

   @Override
   public boolean isFinished() {
      return this.state == VideoAdView.PlayerState.PLAYBACK_COMPLETED;
   }

   /**
    * True in every state except IDLE and ERROR, so PREPARING already counts as ready.
    */
   @Override
   public boolean isReady() {
      VideoAdView.PlayerState current = this.state;
      return current != VideoAdView.PlayerState.IDLE && current != VideoAdView.PlayerState.ERROR;
   }

   @Override
   public boolean isStarted() {
      return this.state == VideoAdView.PlayerState.PLAYING;
   }

   @Override
   public boolean isLoaded() {
      // The first frame has been rendered at least once.
      VideoAdView.PlayerState current = this.state;
      // Unlike isReady, this treats PREPARING as not loaded.
      return current != VideoAdView.PlayerState.IDLE && current != VideoAdView.PlayerState.PREPARING
            && current != VideoAdView.PlayerState.ERROR;
   }

   @Override
   public boolean isError() {
      return this.state == VideoAdView.PlayerState.ERROR;
   }

   public final void reportError(ErrorInfo code) {
      this.eventListener.onError(code, this.player.getPosition());
   }

   public void reportProgress(int ms) {
      this.eventListener.onViewThrough(ms);
   }

   @Override
   public int getDuration() {
      return this.adData.ad.durationMs;
   }

   @Override
   public void setStage(int stage) {
   }

   @Override
   public int getProgress() {
      return this.position;
   }

   public void notifySeek(int ms) {
      this.eventListener.onSkipped(ms);
   }

   @Override
   public void start() {
      this.player.e();
   }

   /**
    * Has an effect only from IDLE, because prepareOnVisibilityChange ignores every other state.
    */
   @Override
   public void skip() {
      this.prepareOnVisibilityChange();
   }

   @Override
   public void release() {
   }

   /**
    * Clears the paused flag and refreshes only if the flag was set.
    */
   @Override
   public void stop() {
      this.updatePaused(false);
   }

   /**
    * Flips the paused flag under the lock, then posts a RenderRunner to the handler.
    */
   @Override
   public void reset() {
      synchronized (this.lock) {
         this.paused ^= true;
      }
      this.handler.post(new RenderRunner(this));
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.prepareOnVisibilityChange();
   }

   /**
    * On API 24 and above, losing viewability calls the player's e() and regaining it tries to
    * prepare. Below 24, only the superclass sees the change.
    */
   @Override
   public void setViewable(boolean viewable) {
      super.setViewable(viewable);
      if (Build.VERSION.SDK_INT >= 24) {
         if (!viewable) {
            this.player.e();
         } else {
            this.prepareOnVisibilityChange();
         }
      }
   }

   @Override
   public void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // Any player failure here goes to errorHandler, so detaching never throws from this method.
      try {
         if (Build.VERSION.SDK_INT >= 24) {
            this.player.e();
         }
      } catch (Throwable e) {
         this.errorHandler.error(e);
      }

   }

   @Override
   public void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      // 0 is View.VISIBLE, so only becoming visible triggers preparation.
      if (visibility == 0) {
         this.prepareOnVisibilityChange();
      }

   }

   @Override
   public void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // As above, only the window becoming VISIBLE triggers preparation.
      if (visibility == 0) {
         this.prepareOnVisibilityChange();
      }

   }

   /**
    * Preparation starts only from IDLE, so repeated visibility events call the player's prepare() at
    * most once from that state.
    */
   public final void prepareOnVisibilityChange() {
      if (this.state != VideoAdView.PlayerState.IDLE) {
         String.format("prepareOnVisibilityChange unexpected state: %s", this.state);
      } else {
         this.state = VideoAdView.PlayerState.PREPARING;
         this.player.prepare();
      }
   }

   /**
    * A first prepare from PREPARING and a replay prepare from PREPARING_FOR_REPLAY both apply the
    * mute flag, register this view as a poller, report onPrepared and refresh at once. A prepare
    * arriving in any other state does none of this.
    */
   @Override
   public void onMoviePlayerPrepare(MoviePlayer moviePlayer) {
      if (this.state == VideoAdView.PlayerState.PREPARING) {
         this.state = VideoAdView.PlayerState.FIRST_FRAME_RENDERED;
      } else {
         if (this.state != VideoAdView.PlayerState.PREPARING_FOR_REPLAY) {
            String.format("onMoviePlayerPrepare unexpected state: %s", this.state);
            return;
         }

         this.state = VideoAdView.PlayerState.PREPARED_FOR_REPLAY;
      }

      this.player.setAudible(this.muted);
      this.eventSink.addPoller(this);
      this.eventListener.onPrepared();
      this.refresh();
   }

   @Override
   public void onMoviePlayerRecoverable(MoviePlayer moviePlayer) {
      int currentPosition = moviePlayer.getPosition();
      this.eventListener.onMidPoint(currentPosition);
   }

   @Override
   public void willMoviePlayerRelease() {
   }

   /**
    * Stall, recoverable and pause events from the player each forward the player's position to a
    * different sink method.
    */
   @Override
   public void onMoviePlayerStall(MoviePlayer moviePlayer) {
      int currentPosition = moviePlayer.getPosition();
      this.eventListener.onFirstQuartile(currentPosition);
   }

   @Override
   public void onMoviePlayerPause(MoviePlayer moviePlayer) {
      int currentPosition = moviePlayer.getPosition();
      this.eventListener.onVolumeChanged(currentPosition);
   }

   @Override
   public void onMoviePlayerComplete(MoviePlayer moviePlayer) {
      // Completion counts only while PLAYING. It then passes the player's position to notifySeek.
      if (this.state != VideoAdView.PlayerState.PLAYING) {
         String.format("onMoviePlayerComplete unexpected state: %s", this.state);
      } else {
         this.state = VideoAdView.PlayerState.PLAYBACK_COMPLETED;
         this.notifySeek(this.player.getPosition());
      }
   }

   @Override
   public void onMoviePlayerError(MoviePlayer moviePlayer, ErrorInfo err) {
      // A null err throws at toString before the state changes, and that exception goes to
      // errorHandler. Otherwise ERROR is set before the sink is told, so isError already holds
      // during that report.
      try {
         err.toString();
         this.state = VideoAdView.PlayerState.ERROR;
         this.eventListener.onError(err, this.player.getPosition());
      } catch (Throwable e) {
         this.errorHandler.error(e);
      }

   }

   /**
    * The usual path is IDLE, then PREPARING, FIRST_FRAME_RENDERED, PLAYING, with PAUSED in
    * between, and finally PLAYBACK_COMPLETED. setPaused leads to PREPARING_FOR_REPLAY, then
    * PREPARED_FOR_REPLAY and back to PLAYING.
    */
   static enum PlayerState {
      ERROR,
      IDLE,
      PREPARING,
      FIRST_FRAME_RENDERED,
      PLAYING,
      PAUSED,
      PLAYBACK_COMPLETED,
      PREPARING_FOR_REPLAY,
      PREPARED_FOR_REPLAY;

      private PlayerState() {
      }
   }
}
