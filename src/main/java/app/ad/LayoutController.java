/*
 * Runs one ad slot from load to close: it keeps the slot's FiveAdState under a lock, receives
 * player and view callbacks through AdEventSink, and turns each event into report beacons, tracker
 * URL requests, tracker events and listener notifications. loadAd moves NOT_LOADED to LOADING,
 * onAdLoaded moves LOADING to LOADED, and close moves LOADED or ERROR to CLOSED, while onError can
 * force ERROR from any state. setLoadedAd must store the ad and build progressTracker before the
 * playback callbacks that use it arrive. Listener callbacks are posted to the listener holder's
 * own handler, and tracker work is sent to the main looper through mainHandler.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.IntentAction;
import app.ad.error.ErrorInfo;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.Ad;
import app.ad.error.model.ReleasePolicy;
import app.ad.error.model.ImageInfo;
import app.ad.error.model.LayoutState;
import app.ad.error.model.ClearPolicy;
import app.ad.error.model.VideoInfo;
import app.ad.error.model.beacon.TrackedBeacon;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.model.beacon.TrackEvent;
import app.ad.error.model.beacon.BeaconEntry;
import app.ad.error.model.beacon.BeaconTrigger;
import app.moat.wrapper.MoatAvailability;
import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;
import app.ad.error.report.ShowItem;
import app.ad.error.report.ShowMode;
import app.ad.error.report.ShowQueue;
import app.ad.error.beacon.ShowRequest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LayoutController implements AdEventSink {
  public static final String logTag = "a.b.a.r";
  public final Context context;
  /**
   * Current content view. It is set by attachPlayer and cleared by release with getAndSet, so only
   * one caller of release gets the old view.
   */
  public final AtomicReference<AdContentView> player = new AtomicReference<>(null);
  public final ImageLoader timeProvider;
  public final Handler mainHandler;
  public final Logger sessionFactory;
  public final RequestFactory settingsStore;
  /**
   * Holds the app listener. Each notification reads it again, so a listener swapped in
   * mid-playback gets the later callbacks.
   */
  public final AtomicReference<AdListenerHolder> listenerRef = new AtomicReference<>(null);
  /**
   * Starts true; it is read when building every ShowRequest and error beacon, and it is applied to
   * a player when attachPlayer runs.
   */
  public final AtomicBoolean soundEnabled = new AtomicBoolean(true);
  public final String slotId;
  public final AdRequest adSpec;
  /**
   * Null until setLoadedAd runs. Almost every event handler checks it first and reports an
   * ad-unavailable error when it is missing.
   */
  public final AtomicReference<AdContent> loadedAd = new AtomicReference<>(null);
  public final AdDispatcher adLoader;
  public final AdUrlBuilder adRepository;
  public final boolean skipAllowed;
  /**
   * Guards every read and write of state, so a check and the transition that follows it happen as
   * one step.
   */
  public final Object stateLock = new Object();
  /**
   * Tracking beacons added by onAdLoaded; fireBeacons picks from this list by event.
   */
  public final List<TrackedBeacon> beacons = new ArrayList<>();
  /**
   * Events whose URLs are requested on every occurrence; fireBeacons sends each URL of any other
   * event at most once.
   */
  public final Set<TrackEvent> unlimitedEvents = new HashSet<>(Arrays.asList(TrackEvent.CLICK_BEACON, TrackEvent.REWIND, TrackEvent.PAUSE,
      TrackEvent.RESUME));
  //a key is an event name and a value is a set of visited URLs
  public final EnumMap<TrackEvent, Set<String>> firedBeacons = new EnumMap<>(TrackEvent.class);
  public final CustomLayoutView adContainer;
  public final EventTracker beaconSender;
  /**
   * Makes onSkipped send the VIEW_THROUGH event and the VT_100 beacons only the first time.
   */
  public boolean viewThroughReported = false;
  /**
   * Built by setLoadedAd; the pause, stall, time update and view-through handlers call it without
   * a null check.
   */
  public ShowQueue progressTracker = null;
  /**
   * Holds the highest play ratio passed to onTimeUpdated and never drops; createAdEvent attaches
   * it to each event.
   */
  public double volume = 0.0;
  /**
   * Follows NOT_LOADED, LOADING, LOADED, then CLOSED or ERROR; onError can set ERROR from any
   * state.
   */
  public FiveAdState state = FiveAdState.NOT_LOADED;
  /**
   * Null until initTracker creates a tracker; while it is null, sendEvent drops every tracker
   * event.
   */
  public MoatBridge.MoatTrackerWrapper eventListener = null;
  /**
   * Latches so each quartile tracker event is sent once, even though onThirdQuartile runs on every
   * time update.
   */
  public boolean firstQuartileSent = false;
  public boolean midPointSent = false;
  public boolean thirdQuartileSent = false;
  public AdViewAttacher viewabilityTracker;
  /**
   * Non-null once enterFullScreen has built the dialog; isFullScreen and createAdEvent's show mode
   * depend on it.
   */
  public FullScreenAdController fullScreenDialog = null;

  public LayoutController(Context context, String slotId, FiveAdFormat format, CustomLayoutView adContainer, boolean isTest,
      AdInitializer config) {
    this.context = context;
    this.sessionFactory = config.keyFactory;
    this.slotId = slotId;
    this.adContainer = adContainer;
    this.settingsStore = config.stateManager;
    this.adLoader = config.adLoader;
    this.adRepository = config.urlBuilder;
    this.beaconSender = config.requestHandler;
    this.skipAllowed = config.started;
    this.adSpec = AdRequest.create(config.config.appId, slotId, format, isTest);
    this.timeProvider = config.imageLoader;
    // Bound to the main looper whatever thread builds the controller, so posted tracker and dialog
    // work always runs on the UI thread.
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Ends the ad: the state check and the switch to CLOSED happen under the lock, so two concurrent
   * closes cannot both go on. From any state other than LOADED or ERROR it reports INVALID_STATE
   * instead, and that call leaves the state at ERROR.
   */
  public void close(int progress) {
    synchronized (this.stateLock) {
      if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
        this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), progress);
        return;
      }
      this.state = FiveAdState.CLOSED;
    }
    AdContent loadedAd = this.loadedAd.get();
    if (loadedAd == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), progress);
      return;
    }
    // Beacons and the tracker stop event go out before release removes the view and before the ad
    // is disposed at the end.
    ShowRequest ev = this.createAdEvent(BeaconType.CLOSE, progress);
    this.beaconSender.enqueueAdBeacon(ev);
    this.fireBeacons(TrackEvent.CLOSE);
    this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_STOPPED, progress);
    this.release();
    AdListenerHolder currentLh = this.listenerRef.get();
    if (currentLh != null) {
      currentLh.handler.post(new CloseRunnable(currentLh));
    }
    // Stops tracking only when a tracker exists, and runSafely wraps the ErrorReportingTask.
    if (this.hasEventListener()) {
      MoatBridge.runSafely("stop tracking", new ErrorReportingTask(this));
    }
    loadedAd.dispose();
  }

  /**
   * With no player it replays from position 0 unpaused; otherwise it keeps the player's position
   * and pause state, and it always sends the replay beacon.
   */
  public void replay() {
    AdContentView player = this.player.get();
    if (player == null) {
      restartPlayback(0, true, false);
      return;
    }
    this.restartPlayback(player.getProgress(), true, player.isPaused());
  }

  /**
   * Does nothing without a player. Otherwise it sends an OPEN_URL event with the target in param
   * "to", then opens the URL in a new task, because the context may not be an activity.
   */
  public void openUrl(String to) {
    AdContentView player = this.player.get();
    if (player == null) {
      return;
    }
    int currentPosition = player.getProgress();
    Map<String, String> params = new HashMap<>();
    params.put("to", to);
    ShowRequest ev = this.createAdEvent(BeaconType.OPEN_URL, currentPosition);
    ev.params = params;
    this.beaconSender.enqueueAdBeacon(ev);
    Uri uri = Uri.parse(to);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.context.startActivity(intent);
  }

  /**
   * When refresh is true it asks adLoader for a new ad with requestAd; otherwise it uses
   * fetchSelectedAd. The result arrives through AdLoadCallback.
   */
  public void loadAd(boolean refresh, AdRequestCallback loadCallback) {
    long requestTime = System.currentTimeMillis();
    AdLoadCallback callback = new AdLoadCallback(this, loadCallback, refresh);
    // getAndSet(false) makes only the first load after running was set flush the pending beacon
    // queue.
    if (settingsStore.running.getAndSet(false)) {
      beaconSender.flushQueue();
    }
    synchronized (this.stateLock) {
      // Only a fresh controller can load, so a second loadAd in any later state is reported as
      // INVALID_STATE and moves the state to ERROR.
      if (this.state != FiveAdState.NOT_LOADED) {
        this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
        return;
      }
      this.state = FiveAdState.LOADING;
    }
    // Takes the global sound setting so the first events carry it.
    this.setSoundEnabled(ServiceLocator.getInstance().isSoundEnabled());
    if (refresh) {
      this.adLoader.requestAd(beaconSender, adSpec, requestTime, callback);
    } else {
      this.adLoader.fetchSelectedAd(adSpec, callback);
    }
  }

  /**
   * Called when loading finishes: it moves LOADING to LOADED, sends the LOAD event and the LOADED
   * tracking beacons, and tells the listener. The ad's tracking beacons are appended to the shared
   * list before the state check.
   */
  public final void onAdLoaded(final AdContent ad, boolean isAdmobLive) {
    List<TrackedBeacon> adBeacons = ad.ad.trackingBeacons;
    if (adBeacons != null) {
      this.beacons.addAll(adBeacons);
    }
    synchronized (this.stateLock) {
      if (this.state != FiveAdState.LOADING) {
        this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
        return;
      }
      this.state = FiveAdState.LOADED;
    }
    Map<String, String> params = new HashMap<>();
    // The "laa" parameter is only present, with value "1", when the flag is set; otherwise the
    // LOAD event has an empty parameter map.
    if (isAdmobLive) {
      params.put("laa", "1");
    }
    ShowRequest ev = this.createAdEvent(BeaconType.LOAD, 0L);
    ev.params = params;
    this.beaconSender.enqueueAdBeacon(ev);
    this.fireBeacons(TrackEvent.LOADED);
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new LoadNotifier(lh));
    }
  }

  /**
   * Keeps the choice in the stored config, creating one when none is pending, and then applies it
   * to this controller. The config update runs under stateLock.
   */
  public void saveSoundSetting(boolean enabled) {
    synchronized (this.stateLock) {
      AudioSettings config = settingsStore.pendingCallback.get();
      if (config == null) {
        config = new AudioSettings();
      }
      config.soundEnabled = enabled ? Ad.SoundSetting.ENABLED : Ad.SoundSetting.DISABLED;
      settingsStore.saveConfig(config);
    }
    this.setSoundEnabled(enabled);
  }

  public AdContent getLoadedAd() {
    return loadedAd.get();
  }

  public void setListener(AdListenerHolder adListener) {
    listenerRef.set(adListener);
  }

  /**
   * Sends the chosen answer as the "ch" parameter; for example choice 3 becomes "3". Without a
   * loaded ad it reports the matching error and sends nothing.
   */
  public void sendQuestionnaireAnswer(int progress, int choice) {
    if (this.loadedAd.get() == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), progress);
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("ch", "" + choice);
    ShowRequest request = this.createAdEvent(BeaconType.QUESTIONNAIRE, progress);
    request.params = params;
    this.beaconSender.enqueueAdBeacon(request);
  }

  /**
   * Registers the intent with the global ServiceLocator under the given action and then tells the
   * listener holder about the click.
   */
  public final void launchIntent(String action, Intent intent, AdListenerHolder lh) {
    ServiceLocator sl = ServiceLocator.getInstance();
    sl.registerAction(action, new IntentAction(intent, this.context));
    lh.notifyClick();
  }

  @Override
  public void onVolumeChanged(int progress) {
    this.progressTracker.pause();
    if (this.loadedAd.get() == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), progress);
      return;
    }
    ShowRequest pauseRequest = this.createAdEvent(BeaconType.PAUSE, progress);
    this.beaconSender.enqueueAdBeacon(pauseRequest);
    this.fireBeacons(TrackEvent.PAUSE);
    this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_PAUSED, progress);
    AdListenerHolder listenerHolder = this.listenerRef.get();
    if (listenerHolder != null) {
      listenerHolder.handler.post(new PauseRunnable(listenerHolder));
    }
  }

  @Override
  public void onPrepared() {
    AdContent adData = loadedAd.get();
    if (MoatBridge.status == MoatAvailability.EXISTS_AND_ENABLED && eventListener == null //
        && adData.ad.formatInfo != null //
        && adData.ad.formatInfo.tracker != null //
        && adData.ad.formatInfo.tracker.trigger == Ad.ImpressionTrigger.OnLoad) {
      mainHandler.post(new ReloadTask(this, adData));
    }
  }

  /**
   * The state is only checked here, not changed, so several impressions can be handled while the
   * state stays LOADED.
   */
  public final void onImpression(long position) {
    synchronized (this.stateLock) {
      if (this.state != FiveAdState.LOADED) {
        this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
        return;
      }
    }
    AdContent ad = loadedAd.get();
    if (ad == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
      return;
    }
    ad.setTimestamp(System.currentTimeMillis());
    ShowRequest ev = this.createAdEvent(BeaconType.IMPRESSION, position);
    ev.target = ad.ad.impressionBeacon.trigger;
    this.beaconSender.enqueueAdBeacon(ev);
    this.fireBeacons(TrackEvent.IMPRESSION);
    // An item that should be cleared at impression is removed from the store; otherwise an item
    // with release policy START is pinned. Both are checked against the same ad.
    if (ad.ad.clearPolicy == ClearPolicy.UNTIL_IMPRESSION) {
      settingsStore.removeItems(Collections.singleton(ad.ad.item));
    } else if (ad.ad.releasePolicy == ReleasePolicy.START) {
      settingsStore.pin(ad.ad.item);
    }
    // Sends the impression right away instead of waiting for the queue to fill.
    this.beaconSender.flushQueue();
    // Only image creatives get this listener call here.
    if (ad.ad.creativeType == CreativeType.IMAGE) {
      AdListenerHolder currentLh = this.listenerRef.get();
      if (currentLh != null) {
        currentLh.notifyImpressionImage();
      }
    }
  }

  @Override
  public void onFirstQuartile(int currentMillis) {
    progressTracker.pause();
    if (getLoadedAd() == null) {
      return;
    }
    ShowRequest ev = this.createAdEvent(BeaconType.STALLED, currentMillis);
    this.beaconSender.enqueueAdBeacon(ev);
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new StallNotifier(lh));
    }
  }

  @Override
  public void onMidPoint(int currentMillis) {
    if (getLoadedAd() == null) {
      return;
    }
    ShowRequest ev = this.createAdEvent(BeaconType.RECOVERED, currentMillis);
    this.beaconSender.enqueueAdBeacon(ev);
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new RecoverNotifier(lh));
    }
  }

  @Override
  public void onThirdQuartile(int currentMillis) {
    AdContent loadedAd = this.loadedAd.get();
    if (loadedAd == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), currentMillis);
      return;
    }
    progressTracker.seek(currentMillis);
    if (this.hasEventListener()) {
      AdContent ad = this.loadedAd.get();
      if (ad == null) {
        this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), currentMillis);
      } else {
        // Thresholds use integer math on the duration: with 20000 ms they are 5000, 10000 and
        // 15000. A first update at 12000 sends both the first quartile and the midpoint in that
        // order.
        if (currentMillis > ad.ad.durationMs.intValue() * 1 / 4 && !firstQuartileSent) {
          firstQuartileSent = true;
          this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_FIRST_QUARTILE, currentMillis);
        }
        if (currentMillis > ad.ad.durationMs.intValue() * 2 / 4 && !midPointSent) {
          midPointSent = true;
          this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_MID_POINT, currentMillis);
        }
        if (currentMillis > ad.ad.durationMs.intValue() * 3 / 4 && !thirdQuartileSent) {
          thirdQuartileSent = true;
          this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_THIRD_QUARTILE, currentMillis);
        }
      }
    }
    // Caps the position so bars never pass the end; for example 20400 with a 20000 duration shows
    // 20000.
    currentMillis = Math.min(currentMillis, loadedAd.ad.durationMs.intValue());
    if (this.adContainer != null) {
      this.adContainer.onProgressChanged(currentMillis, loadedAd.ad.durationMs.intValue());
    }
    FullScreenAdController dialog = this.fullScreenDialog;
    if (dialog != null) {
      int duration = loadedAd.ad.durationMs;
      ProgressView progressBar = dialog.progressBar;
      if (progressBar != null) {
        progressBar.setProgress(currentMillis, duration);
      }
      ProgressView countdownBar = dialog.countdownBar;
      if (countdownBar != null) {
        countdownBar.setProgress(currentMillis, duration);
      }
    }
  }

  @Override
  public void onTimeUpdated(long movieMS, double playRatio) {
    // Keeps only the largest ratio, so seeking back does not lower the value sent with later
    // events.
    this.volume = Math.max(this.volume, playRatio);
    progressTracker.recordTime(movieMS, playRatio);
  }

  @Override
  public void onSkipped(int movieMS) {
    AdContent loadedAd = this.loadedAd.get();
    if (loadedAd == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), movieMS);
      return;
    }
    progressTracker.recordViewThrough(movieMS);
    if (!this.viewThroughReported) {
      this.viewThroughReported = true;
      ShowRequest ev = this.createAdEvent(BeaconType.VIEW_THROUGH, movieMS);
      this.beaconSender.enqueueAdBeacon(ev);
      this.fireBeacons(TrackEvent.VT_100);
    }
    AdContentView player = this.player.get();
    ReleasePolicy autoStart = loadedAd.ad.releasePolicy;
    // A missing policy counts like NONE, so the item is pinned and the queue flushed at
    // view-through; a START policy was already handled at impression.
    if (autoStart == null || autoStart == ReleasePolicy.NONE || autoStart == ReleasePolicy.VIEW_THROUGH) {
      settingsStore.pin(loadedAd.ad.item);
      this.beaconSender.flushQueue();
    }
    if (this.isFullScreen()) {
      FullScreenAdController dialog = this.fullScreenDialog;
      if (dialog != null) {
        dialog.onBackPressed();
      }
    }
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new ViewThroughNotifier(lh));
    }
    AdContent currentAd = this.loadedAd.get();
    Ad.Slot slot = currentAd == null ? null : Ad.findSlot(currentAd.ad, slotId);
    Ad.Slot.Mode redirectMode = slot != null && slot.endCardConfig != null ? slot.endCardConfig.mode : Ad.Slot.Mode.NONE;
    // ordinal 0 keeps the current state
    switch (redirectMode.ordinal()) {
    case 1:
      this.restartPlayback(movieMS, true, false);
      break;
    case 2:
      this.restartPlayback(movieMS, false, false);
      break;
    default:
      break;
    }
    this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_COMPLETE, null);
    // Lays out the container's items again using the content view's duration and the container's
    // size.
    if (this.adContainer != null) {
      AdContentView adListener2 = this.adContainer.contentView;
      if (adListener2 != null) {
        this.adContainer.layoutItems(adListener2.getDuration(), this.adContainer.getWidth(), this.adContainer.getHeight());
      }
    }
  }

  /**
   * Sends the click beacons at once, then hands the REDIRECT event to ClickTask on a new thread,
   * so the redirect work runs off the caller's thread. closeAfter is carried on the event.
   */
  public void onClick(boolean closeAfter) {
    AdContentView player = this.player.get();
    int progress = player != null ? player.getProgress() : 0;
    if (loadedAd.get() == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), progress);
      return;
    }
    // Reads the reference again because it may have been cleared since the first check; each case
    // has its own error code.
    AdContent redirectedAd = this.loadedAd.get();
    if (redirectedAd == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), progress);
      return;
    }
    AdListenerHolder lh = this.listenerRef.get();
    ShowRequest ev = this.createAdEvent(BeaconType.REDIRECT, progress);
    ev.closeAfterRedirect = closeAfter;
    String slotId = this.slotId;
    this.fireBeacons(TrackEvent.CLICK_BEACON);
    new Thread(new ClickTask(this, ev, slotId, lh, redirectedAd, true)).start();
  }

  @Override
  public void onError(ErrorInfo err, int progress) {
    FiveAdState oldState;
    synchronized (this.stateLock) {
      oldState = this.state;
      this.state = FiveAdState.ERROR;
    }
    AdContent loadedAd = this.loadedAd.get();
    if (oldState == FiveAdState.ERROR) {
      // already in error state: the error is not reported again
    } else {
      this.beaconSender.enqueueErrorBeacon(this.adSpec, err, loadedAd, Boolean.valueOf(this.soundEnabled.get()), progress);
      this.fireBeacons(TrackEvent.ERROR);
    }
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      // Converts the internal error code to the public listener error code before posting.
      FiveAdListener.ErrorCode ec = AdErrorCode.getErrorCode(err.errorCode);
      lh.handler.post(new AdErrorNotifier(lh, ec));
    }
    this.mainHandler.post(new ResumeRunner(this));
  }

  @Override
  public void onViewThrough(int positionMS) {
    if (this.loadedAd.get() == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), positionMS);
      return;
    }
    ShowRequest ev = this.createAdEvent(BeaconType.RESUME, positionMS);
    this.beaconSender.enqueueAdBeacon(ev);
    this.fireBeacons(TrackEvent.RESUME);
    this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, positionMS);
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new ResumeNotifier(lh));
    }
  }

  public static void sendBeaconFor(LayoutController controller, ShowRequest ev) {
    controller.beaconSender.enqueueAdBeacon(ev);
  }

  /**
   * Creates the tracker only when the ad has tracker config and the player exists and is ready; in
   * any other case it returns and eventListener stays null.
   */
  public final void initTracker(AdContent ad) {
    Ad adData = ad.ad;
    if (adData != null) {
      if (adData.formatInfo != null && adData.formatInfo.tracker != null) {
        AdContentView player = this.player.get();
        if (player == null) {
          return;
        }
        if (!player.isReady()) {
          return;
        }
        Ad.TrackerConfig trigger = ad.ad.formatInfo.tracker;
        try {
          MoatBridge.MoatFactoryWrapper factory = new MoatBridge.MoatFactoryWrapper();
          this.eventListener = factory.createCustomTracker(new MoatBridge.ReactiveVideoTrackerWrapper(trigger.url));
          Map<String, String> params = new HashMap<>();
          // Both key and value of each macro go through resolveMacros, so placeholders may appear
          // on either side.
          for (Ad.Macro param : trigger.macros) {
            String key = this.resolveMacros(param.key);
            String value = this.resolveMacros(param.value);
            params.put(key, value);
          }
          // Prefers the player's own duration when it is positive and falls back to the ad's
          // durationMs, for example when the player reports 0.
          Integer duration = player.getDuration() > 0 ? Integer.valueOf(player.getDuration()) : ad.ad.durationMs;
          this.eventListener.trackVideoAd(params, duration, player);
          // With the Impression trigger the start event is sent here, right after tracking begins;
          // onLoaded sends it for the other triggers.
          if (trigger.trigger == Ad.ImpressionTrigger.Impression) {
            this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
          }
        } catch (MoatException e) {
          // the ad goes on without a tracker
        }
      }
    }
  }

  /**
   * Strings without "{{" are returned as they are. Otherwise the four known placeholders are
   * replaced, for example "s={{SLOT_ID}}" becomes "s=" plus this slot's id; other placeholders
   * remain.
   */
  public final String resolveMacros(String value) {
    if (!value.contains("{{")) {
      return value;
    }
    AdContent ad = this.loadedAd.get();
    String result = value.replace("{{CAMPAIGN_ID}}", Integer.toString(ad.ad.item.campaignId)) //
        .replace("{{CREATIVE_ID}}", Integer.toString(ad.ad.item.creativeId)) //
        .replace("{{APP_ID}}", ServiceLocator.getInstance().adInitializer.config.appId) //
        .replace("{{SLOT_ID}}", this.slotId);
    return result;
  }

  /**
   * Sends events only on the main looper. From another thread it reposts itself through
   * TrackerEventTask. A null value builds an event without a position.
   */
  public final void sendEvent(MoatBridge.MoatAdEventType type, Integer value) {
    if (this.eventListener == null) {
      return;
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try {
        MoatBridge.MoatAdEventWrapper event = value != null ? new MoatBridge.MoatAdEventWrapper(type, value)
            : new MoatBridge.MoatAdEventWrapper(type);
        this.eventListener.dispatchEvent(event);
      } catch (MoatException e) {
        // the event is dropped
      }
    } else {
      this.mainHandler.post(new TrackerEventTask(this, type, value));
    }
  }

  public final boolean hasEventListener() {
    return this.eventListener != null;
  }

  /**
   * Takes a snapshot of the ad, the show mode, the sound flag, the given movie time and the
   * highest play ratio at the time of the call.
   */
  public final ShowRequest createAdEvent(BeaconType type, long movieTime) {
    return new ShowRequest(this.loadedAd.get(), this.adSpec, type, isFullScreen() ? ShowMode.FULL_SCREEN : ShowMode.NORMAL,
        this.soundEnabled.get(), movieTime, this.volume);
  }

  /**
   * Updates the flag first so later events carry it, then applies it to the player and, when a
   * tracker exists, sends full or zero volume to it.
   */
  public void setSoundEnabled(boolean enabled) {
    AdContentView player = this.player.get();
    this.soundEnabled.set(enabled);
    if (player != null) {
      player.setMuted(enabled);
    }
    if (this.hasEventListener()) {
      Double volvo = enabled ? MoatBridge.MoatAdEventWrapper.FULL_VOLUME : MoatBridge.MoatAdEventWrapper.ZERO_VOLUME;
      MoatBridge.runSafely("sound toggle to: " + volvo, new TrackerValueTask(this, volvo));
    }
  }

  /**
   * Ignores the view until an ad is loaded. Otherwise it stores the view, wraps it in an
   * AdViewAttacher, applies the sound flag, attaches the container when there is one, and then
   * calls release and skip on the view in that order.
   */
  public void attachPlayer(AdContentView player) {
    AdContent ad = this.loadedAd.get();
    if (ad == null) {
      return;
    }
    this.player.set(player);
    this.viewabilityTracker = new AdViewAttacher(player);
    player.setMuted(this.soundEnabled.get());
    if (this.adContainer != null) {
      this.viewabilityTracker.setAd(this.adContainer);
    }
    player.release();
    player.skip();
  }

  /**
   * Builds and shows the full-screen dialog only when there is a player, a loaded ad and a slot
   * with a creative. Otherwise it does nothing and sends no event.
   */
  public final void enterFullScreen(int progress) {
    AdContentView player = this.player.get();
    AdContent loadedAd = this.loadedAd.get();
    AdContent currentAd = this.loadedAd.get();
    HtmlContentCallback mraidListener = null;
    Ad.Slot slot = currentAd == null ? null : Ad.findSlot(currentAd.ad, slotId);
    if (player != null && loadedAd != null && slot != null && slot.creative != null) {
      VideoInfo video = slot.creative.video.main;
      // a callback is only needed when the creative shows HTML content
      if ((video != null && ViewUtils.containsHtml(video.markup)) //
          || (video != null && video.layout != null && ViewUtils.containsHtml(video.layout)) //
          || (slot.creative.image.main != null && ViewUtils.containsHtml(slot.creative.image.main.markup)) //
          || (slot.creative.image.main != null && slot.creative.image.main.layout != null
              && ViewUtils.containsHtml(slot.creative.image.main.layout))) {
        mraidListener = new HtmlContentCallback(this, player);
      }
      // The dialog is stored in fullScreenDialog before setup, so the events created below are
      // already marked FULL_SCREEN.
      ActionEventHandler actionEventListener = new ActionEventHandler(this, slot);
      this.fullScreenDialog = new FullScreenAdController(this.context, player, this, loadedAd, slot.creative, viewabilityTracker, mraidListener,
          actionEventListener, this.timeProvider);
      FullScreenAdController controller = this.fullScreenDialog;
      controller.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      controller.dialog.getWindow().getDecorView().setSystemUiVisibility(controller.savedUiVisibility);
      LayoutState layoutState = controller.spec.layoutState;
      // In Android orientation values 0 is landscape and 1 is portrait. Without auto-rotate it
      // locks landscape first, and an explicit layout orientation then overrides that lock.
      if (!layoutState.autoRotate) {
        controller.activity.setRequestedOrientation(0);
      }
      int ordinal = layoutState.orientation.ordinal();
      if (ordinal == 1) {
        controller.activity.setRequestedOrientation(1);
      } else if (ordinal == 2) {
        controller.activity.setRequestedOrientation(0);
      }
      controller.dialog.setContentView(controller.container);
      controller.dialog.setOnDismissListener(new DialogDismissListener(controller));
      // When playback has already finished, the dialog is closed at once through onBackPressed
      // instead of switching to the main player.
      if (controller.adHost.isFinished()) {
        controller.onBackPressed();
      } else {
        controller.switchToMainPlayer();
      }
      controller.handler.post(new FullscreenShowTask(controller));
      ShowRequest ev = this.createAdEvent(BeaconType.ENTER_FULL_SCREEN, progress);
      this.beaconSender.enqueueAdBeacon(ev);
      this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_ENTER_FULLSCREEN, progress);
    }
  }

  /**
   * Restarts playback from the caller's view; doTracking decides whether REPLAY and REWIND beacons
   * are sent. The tracker always gets a playing event at position 0, and the player's paused state
   * is set to the pause argument.
   */
  public final void restartPlayback(int progress, boolean doTracking, boolean pause) {
    if (this.loadedAd.get() == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), progress);
      return;
    }
    if (doTracking) {
      ShowRequest ev = this.createAdEvent(BeaconType.REPLAY, progress);
      this.beaconSender.enqueueAdBeacon(ev);
      this.fireBeacons(TrackEvent.REWIND);
    }
    this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, 0);
    AdContentView player = this.player.get();
    if (player != null) {
      player.setPaused(pause);
    }
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new ReplayNotifier(lh));
    }
  }

  /**
   * Returns null before an ad is loaded.
   */
  public String getAdId() {
    AdContent ad = this.loadedAd.get();
    if (ad == null) {
      return null;
    }
    return ad.ad.id;
  }

  /**
   * Reports NOT_LOADED while no ad is stored, even after loading has started.
   */
  public CreativeType getCreativeType() {
    AdContent loadedAd = this.getLoadedAd();
    return loadedAd == null ? CreativeType.NOT_LOADED : loadedAd.ad.creativeType;
  }

  public FiveAdState getState() {
    synchronized (this.stateLock) {
      return this.state;
    }
  }

  public boolean isFullScreen() {
    return fullScreenDialog != null;
  }

  /**
   * Sends the URL of each matching beacon. For events outside unlimitedEvents, a URL already in
   * firedBeacons is skipped, so two IMPRESSION entries with the same URL cause one request, and
   * later impressions cause none.
   */
  public final void fireBeacons(TrackEvent beaconEvent) {
    if (loadedAd.get() == null) {
      return;
    }
    for (TrackedBeacon b : beacons) {
      if (b.event != beaconEvent) {
        continue;
      }
      String url = b.url;
      if (!this.unlimitedEvents.contains(beaconEvent)) {
        // The per-event set is created the first time the event fires.
        if (!this.firedBeacons.containsKey(beaconEvent)) {
          this.firedBeacons.put(beaconEvent, new HashSet<String>());
        }
        if (!this.firedBeacons.get(beaconEvent).add(url)) {
          // beacon url has already been visited
          continue;
        }
      }
      this.beaconSender.enqueueVastBeacon(url);
    }
  }

  /**
   * Pauses a playing player and resumes a paused one.
   */
  public void skip() {
    AdContentView player = this.player.get();
    if (player != null) {
      player.reset();
    }
  }

  public void pausePlayer() {
    AdContentView player = this.player.get();
    if (player != null) {
      player.stop();
    }
  }

  public static void launchIntentFor(LayoutController controller, String ref, Intent intent, AdListenerHolder currentLh) {
    controller.launchIntent(ref, intent, currentLh);
  }

  public static Handler getMainHandler(LayoutController controller) {
    return controller.mainHandler;
  }

  public static Context getContext(LayoutController controller) {
    return controller.context;
  }

  public static AtomicReference<AdContentView> getPlayerRef(LayoutController controller) {
    return controller.player;
  }

  public static FullScreenAdController getFullScreenDialog(LayoutController controller) {
    return controller.fullScreenDialog;
  }

  /**
   * Takes the player out of the reference, calls start on it, and detaches the container. The
   * parent is read before removal, because removal clears it, so the old parent can still be asked
   * to lay out again.
   */
  public final void release() {
    AdContentView player = this.player.getAndSet(null);
    if (player != null) {
      player.start();
    }
    ViewGroup parent = this.adContainer == null ? null : (ViewGroup) this.adContainer.getParent();
    ViewUtils.removeFromParent(this.adContainer);
    if (parent != null) {
      parent.requestLayout();
    }
  }

  public static AdUrlBuilder getAdSource(LayoutController controller) {
    return controller.adRepository;
  }

  public static boolean isSkipAllowed(LayoutController controller) {
    return controller.skipAllowed;
  }

  /**
   * Handles the start of video playback: it tells the listener, and when tracking is enabled with
   * tracker config it either sends the start event now or, for the Impression trigger with no
   * tracker yet, posts TrackerInitTask with the ad.
   */
  @Override
  public void onLoaded() {
    AdContent ad = loadedAd.get();
    if (ad == null) {
      this.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
      return;
    }
    AdListenerHolder lh = this.listenerRef.get();
    if (lh != null) {
      lh.handler.post(new StartRunnable(lh));
    }
    if (MoatBridge.status == MoatAvailability.EXISTS_AND_ENABLED && ad.ad.formatInfo != null //
        && ad.ad.formatInfo.tracker != null) {
        Ad.TrackerConfig trigger = ad.ad.formatInfo.tracker;
        if (trigger.trigger != Ad.ImpressionTrigger.Impression) {
          this.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
        } else if (eventListener == null) {
          mainHandler.post(new TrackerInitTask(this, ad));
        }
    }
  }

  /**
   * Handles a play-time trigger: it sends a report event only when the ad defines a BeaconEntry
   * for the trigger, and it sends each tracked beacon URL for the trigger directly, without the
   * once-per-URL check in fireBeacons.
   */
  public static void onPlayTimeBeacon(LayoutController controller, long movieTime, BeaconTrigger trackedBeacon) {
    AdContent ad = controller.loadedAd.get();
    if (ad == null) {
      controller.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) movieTime);
      return;
    }
    BeaconEntry playTimeBeacon = ad.ad.findBeaconEntry(trackedBeacon);
    if (playTimeBeacon != null) {
      ShowRequest ev = controller.createAdEvent(playTimeBeacon.type, movieTime);
      ev.target = trackedBeacon;
      controller.beaconSender.enqueueAdBeacon(ev);
    }
    for (TrackedBeacon b : ad.ad.findTrackedBeacons(trackedBeacon)) {
      controller.beaconSender.enqueueVastBeacon(b.url);
    }
  }

  /**
   * Sends the VIMP event targeted at the viewable impression trigger and the VIEWABLE_IMPRESSION
   * beacons, then flushes the queue so they go out right away.
   */
  public static void onViewableImpression(LayoutController controller, long movieTime) {
    AdContent ad = controller.loadedAd.get();
    if (ad == null) {
      controller.onError(new ErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), (int) movieTime);
      return;
    }
    ShowRequest ev = controller.createAdEvent(BeaconType.VIMP, movieTime);
    ev.target = ad.ad.viewableImpressionBeacon.trigger;
    controller.beaconSender.enqueueAdBeacon(ev);
    controller.fireBeacons(TrackEvent.VIEWABLE_IMPRESSION);
    controller.beaconSender.flushQueue();
  }

  public static void startActivityFor(LayoutController controller, Intent intent) {
    controller.context.startActivity(intent);
  }

  /**
   * Stores the ad and builds progressTracker. Its queue holds the impression item first, then the
   * viewable impression item, then one item for each play-time trigger, each with its own callback
   * on this controller.
   */
  public static void setLoadedAd(LayoutController controller, AdContent loadedAd) {
    controller.loadedAd.set(loadedAd);
    List<ShowItem> showQueue = new ArrayList<>();
    showQueue.add(new ShowItem(controller.sessionFactory, loadedAd.ad.impressionBeacon.trigger, new VisibilityStartListener(controller),
        loadedAd.ad.item));
    showQueue.add(new ShowItem(controller.sessionFactory, loadedAd.ad.viewableImpressionBeacon.trigger, new VisibilityStopListener(controller),
        loadedAd.ad.item));
    List<ShowItem> beacons = new ArrayList<>();
    for (BeaconTrigger b : loadedAd.ad.getPlayTimeTriggers()) {
      beacons.add(new ShowItem(controller.sessionFactory, b, new EventCallback(controller), loadedAd.ad.item));
    }
    showQueue.addAll(beacons);
    controller.progressTracker = new ShowQueue(showQueue);
  }

  public static MoatBridge.MoatTrackerWrapper getTracker(LayoutController controller) {
    return controller.eventListener;
  }

  public static void notifyImpression(LayoutController controller, long position) {
    controller.onImpression(position);
  }

  public static void dispatchTrackerEvent(LayoutController controller, MoatBridge.MoatAdEventType type, Integer value) {
    controller.sendEvent(type, value);
  }

  public static void initTrackerFor(LayoutController controller, AdContent ad) {
    controller.initTracker(ad);
  }

  public static void notifyAdLoaded(LayoutController controller, AdContent ad, boolean isAdmobLive) {
    controller.onAdLoaded(ad, isAdmobLive);
  }

  /**
   * Gives other classes access to the same release used by close.
   */
  public static void releaseAd(LayoutController controller) {
    controller.release();
  }
}
