/*
 * Drives one ad slot through its whole life: loading, attaching a video player and corner views,
 * playback callbacks, impression and view-through reporting, replay and close. A FiveAdState
 * guarded by lock moves from NOT_LOADED to LOADING (startLoading), to LOADED (onLoaded with
 * content), then to CLOSED (onClose). State-checked calls made out of order route to onError,
 * which forces ERROR and posts releaseAd. Playback handlers read loadedAd, build a ShowRequest
 * through createBeaconRequest for eventTracker, and mostly also send matching third-party URLs
 * through sendTrackingBeacons. setupBeaconTimers must run before the playback callbacks, since
 * they use progressTracker without a null check.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.IntentAction;
import app.ad.error.ErrorInfo;
import app.ad.error.model.Ad;
import app.ad.error.model.ClearPolicy;
import app.ad.error.model.ReleasePolicy;
import app.ad.error.model.beacon.BeaconEntry;
import app.ad.error.model.beacon.BeaconTrigger;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.model.beacon.TrackEvent;
import app.ad.error.model.beacon.TrackedBeacon;
import app.moat.wrapper.MoatAvailability;
import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;
import app.ad.error.report.ShowItem;
import app.ad.error.report.ShowQueue;
import app.ad.error.report.ShowMode;
import app.ad.error.beacon.ShowRequest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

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

public class LegacyAdController implements AdEventSink {
    public static final String TAG;
    /**
     * Set by attachPlayer and taken with getAndSet(null) in releaseAd, so only one releasing
     * caller ever receives the player.
     */
    public final AtomicReference<VideoPlayerView> playerView = new AtomicReference<>(null);
    /**
     * When null, no listener notifications are posted; every notifying path checks this before
     * posting.
     */
    public final AtomicReference<AdListenerHolder> listenerHolder = new AtomicReference<>(null);
    /**
     * Starts true and is copied into every ShowRequest at creation time; attachPlayer pushes it
     * onto a newly attached player.
     */
    public final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Published by setupBeaconTimers; most handlers treat null as a LOADED_AD_UNAVAILABLE error,
     * and sendTrackingBeacons sends nothing while it is null.
     */
    public final AtomicReference<AdContent> loadedAd = new AtomicReference<>(null);
    /**
     * Kept from attachPlayer so replayFrom can rebuild the corner views with the same geometry.
     */
    public final AtomicReference<BounceLayout> bounceLayout = new AtomicReference<>(null);
    /**
     * Guards state, the add and remove of the three corner views, and the read-modify-save of
     * audio settings in setSoundEnabled.
     */
    public final Object lock = new Object();
    /**
     * Filled by onLoaded from the ad's tracking beacons; sendTrackingBeacons scans it linearly by
     * event.
     */
    public final List<TrackedBeacon> trackingBeacons = new ArrayList<>();
    // Events whose beacon URLs may be sent more than once.
    public final Set<TrackEvent> repeatableEvents =
            new HashSet<>(Arrays.asList(
                    TrackEvent.CLICK_BEACON,
                    TrackEvent.REWIND,
                    TrackEvent.PAUSE,
                    TrackEvent.RESUME
            ));
    /**
     * For events outside repeatableEvents, records each URL already sent so it is sent at most
     * once per event. Sets are created lazily on first use.
     */
    public final EnumMap<TrackEvent, Set<String>> sentBeaconUrls = new EnumMap<>(TrackEvent.class);
    /**
     * Makes the VIEW_THROUGH beacon and VT_100 tracking fire only on the first view-through, even
     * after a replay.
     */
    public boolean viewThroughSent = false;
    /**
     * Null until setupBeaconTimers builds it; pause, seek, recordTime and recordViewThrough are
     * called on it directly.
     */
    public ShowQueue progressTracker = null;
    /**
     * Highest viewability ratio seen by onTimeUpdated; it never decreases and is attached to each
     * later beacon request.
     */
    public double maxViewability = 0.0D;
    public FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Non-null means a tracking session exists (isSessionActive). It is assigned only in
     * initMoatTracking, and fireMoatEvent does nothing while it is null.
     */
    public MoatBridge.MoatTrackerWrapper moatTracker = null;
    /**
     * Each quartile flag latches the first time onThirdQuartile crosses that fraction, so each
     * quartile event fires at most once per controller.
     */
    public boolean firstQuartileSent = false;
    public boolean midPointSent = false;
    public boolean thirdQuartileSent = false;
    /**
     * Null means the view is not shown; addIcons creates a view only while its field is null, and
     * removeIcons nulls it so a replay can recreate it.
     */
    public View topLeftIcon = null;
    public View topRightIcon = null;
    public FrameLayout bottomRightOverlay = null;
    /**
     * Cleared and nulled by replayFrom; toggleSound uses its container in preference to
     * bottomRightOverlay.
     */
    public AdViewport viewport = null;
    public final Context context;
    public final Logger scheduler;
    public final String slotId;
    public final FrameLayout container;
    public final RequestFactory itemStore;
    public final AdDispatcher dispatcher;
    public final AdUrlBuilder adConfig;
    public final EventTracker eventTracker;
    public final boolean started;
    public final AdRequest adRequest;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public final Handler handler;

    static {
        TAG = "a.b.a.nb";
    }

    /**
     * Collaborators come from the initializer. adRequest is built once from the app id, slot and
     * format, and that same object is attached to every beacon this controller sends.
     */
    public LegacyAdController(Context context, String slotId, FiveAdFormat format, FrameLayout container, AdInitializer initializer) {
        this.context = context;
        this.scheduler = initializer.keyFactory;
        this.slotId = slotId;
        this.container = container;
        this.itemStore = initializer.stateManager;
        this.dispatcher = initializer.adLoader;
        this.adConfig = initializer.urlBuilder;
        this.eventTracker = initializer.requestHandler;
        this.started = initializer.started;
        this.adRequest = AdRequest.create(initializer.config.appId, slotId, format, false);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * With no loaded ad, the error is reported with playTime truncated to int. Otherwise an ad
     * beacon, typed by the ad's entry, goes out only if the ad defines an entry for this trigger.
     * Every tracked URL for the trigger is also queued, without the per-event de-duplication that
     * sendTrackingBeacons applies.
     */
    public static void sendPlayTimeBeacon(LegacyAdController controller, long playTime, BeaconTrigger trigger) {
        AdContent content = controller.loadedAd.get();
        if (content == null) {
            controller.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) playTime);
        } else {
            BeaconEntry entry = content.ad.findBeaconEntry(trigger);
            if (entry != null) {
                ShowRequest request = controller.createBeaconRequest(entry.type, playTime);
                request.target = trigger;
                controller.eventTracker.enqueueAdBeacon(request);
            }
            for (TrackedBeacon beacon : content.ad.findTrackedBeacons(trigger)) {
                controller.eventTracker.enqueueVastBeacon(beacon.url);
            }
        }
    }

    /**
     * Publishes the content before building the queue, so handlers see the ad as soon as timers
     * exist. The queue order is impression, viewable impression, then each play-time trigger, and
     * all items share the scheduler and the ad's item. A second call replaces the earlier queue.
     */
    public static void setupBeaconTimers(LegacyAdController controller, AdContent content) {
        controller.loadedAd.set(content);
        List<ShowItem> timers = new ArrayList<>();
        timers.add(new ShowItem(controller.scheduler, content.ad.impressionBeacon.trigger, new ProgressCallback(controller), content.ad.item));
        timers.add(new ShowItem(controller.scheduler, content.ad.viewableImpressionBeacon.trigger, new IntCallback(controller), content.ad.item));
        List<ShowItem> playTimeTimers = new ArrayList<>();
        for (BeaconTrigger trigger : content.ad.getPlayTimeTriggers()) {
            playTimeTimers.add(new ShowItem(controller.scheduler, trigger, new PlayTimeBeaconCallback(controller), content.ad.item));
        }
        timers.addAll(playTimeTimers);
        controller.progressTracker = new ShowQueue(timers);
    }

    public static Context getContext(LegacyAdController controller) {
        return controller.context;
    }

    public static Handler getHandler(LegacyAdController controller) {
        return controller.handler;
    }

    public static MoatBridge.MoatTrackerWrapper getMoatTracker(LegacyAdController controller) {
        return controller.moatTracker;
    }

    public static boolean isStarted(LegacyAdController controller) {
        return controller.started;
    }

    public static AdUrlBuilder getAdConfig(LegacyAdController controller) {
        return controller.adConfig;
    }

    public static void dispatchRelease(LegacyAdController controller) {
        controller.releaseAd();
    }

    public static void startActivityFor(LegacyAdController controller, Intent intent) {
        controller.context.startActivity(intent);
    }

    public static void enqueueBeacon(LegacyAdController controller, ShowRequest request) {
        controller.eventTracker.enqueueAdBeacon(request);
    }

    /**
     * Unlike most beacons, the viewable impression is followed by an immediate flushQueue instead
     * of waiting for a later flush.
     */
    public static void sendViewableImpression(LegacyAdController controller, int playTime) {
        AdContent content = controller.loadedAd.get();
        if (content == null) {
            controller.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), playTime);
        } else {
            ShowRequest request = controller.createBeaconRequest(BeaconType.VIMP, playTime);
            request.target = content.ad.viewableImpressionBeacon.trigger;
            controller.eventTracker.enqueueAdBeacon(request);
            controller.sendTrackingBeacons(TrackEvent.VIEWABLE_IMPRESSION);
            controller.eventTracker.flushQueue();
        }
    }

    public static void dispatchImpression(LegacyAdController controller, long time) {
        controller.onImpression(time);
    }

    public static void dispatchMoatEvent(LegacyAdController controller, MoatBridge.MoatAdEventType type, Integer value) {
        controller.fireMoatEvent(type, value);
    }

    public static void initTrackerFor(LegacyAdController controller, AdContent content) {
        controller.initMoatTracking(content);
    }

    public static void dispatchLoaded(LegacyAdController controller, AdContent content, boolean flagged) {
        controller.onLoaded(content, flagged);
    }

    public static void dispatchRedirect(LegacyAdController controller, String target, Intent intent, AdListenerHolder holder) {
        controller.handleRedirect(target, intent, holder);
    }

    /**
     * Takes values as they stand at call time: current loadedAd (possibly null), sound flag and
     * maxViewability. For example, a PAUSE request built after ratios 0.4 and 0.9 were seen
     * carries 0.9.
     */
    public final ShowRequest createBeaconRequest(BeaconType type, long playTime) {
        return new ShowRequest(this.loadedAd.get(), this.adRequest, type, ShowMode.NORMAL, this.soundEnabled.get(), playTime, this.maxViewability);
    }

    /**
     * Text without "{{" returns unchanged and never touches loadedAd; otherwise loadedAd must be
     * non-null. Only the four listed placeholders are replaced. With slotId "s1",
     * "slot={{SLOT_ID}}&x={{FOO}}" becomes "slot=s1&x={{FOO}}".
     */
    public final String expandMacros(String text) {
        if (!text.contains("{{")) {
            return text;
        }
        AdContent content = this.loadedAd.get();
        return text.replace("{{CAMPAIGN_ID}}", Integer.toString(content.ad.item.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(content.ad.item.creativeId))
                .replace("{{APP_ID}}", ServiceLocator.getInstance().adInitializer.config.appId)
                .replace("{{SLOT_ID}}", this.slotId);
    }

    /**
     * The state becomes ERROR unconditionally. The error beacon and the ERROR tracking URLs are
     * sent only on the first transition into ERROR. The listener notification and the posted
     * ReleaseAdRunnable run on every call.
     */
    @Override
    public void onError(ErrorInfo error, int playTime) {
        FiveAdState previousState;
        // Reading and overwriting the state in one locked step lets exactly one concurrent caller
        // observe a non-ERROR previous state. Callers such as startLoading invoke this while
        // already holding lock, which works because Java monitors are reentrant.
        synchronized (this.lock) {
            previousState = this.state;
            this.state = FiveAdState.ERROR;
        }

        AdContent content = this.loadedAd.get();
        if (previousState == FiveAdState.ERROR) {
            String tag = TAG;
        } else {
            this.eventTracker.enqueueErrorBeacon(this.adRequest, error, content, Boolean.valueOf(this.soundEnabled.get()), playTime);
            this.sendTrackingBeacons(TrackEvent.ERROR);
        }

        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            // The internal error code is mapped to the listener-facing code, and delivery is
            // posted on the holder's own handler rather than run inline.
            FiveAdListener.ErrorCode code = AdErrorCode.getErrorCode(error.errorCode);
            holder.handler.post(new AdErrorNotifier(holder, code));
        }

        // Release is posted to the main handler because it detaches views. It is queued even when
        // the ad was already in ERROR.
        this.handler.post(new ReleaseAdRunnable(this));
    }

    @Override
    public void onPrepared() {
        AdContent content = this.loadedAd.get();
        // Only for a tracker whose trigger is OnLoad, and only if no tracker exists yet, tracker
        // setup is posted at prepare time. Impression-triggered trackers are set up from
        // onLoaded() instead.
        if (MoatBridge.status == MoatAvailability.EXISTS_AND_ENABLED && this.moatTracker == null) {
            Ad.FormatInfo formatInfo = content.ad.formatInfo;
            if (formatInfo != null) {
                Ad.TrackerConfig tracker = formatInfo.tracker;
                if (tracker != null && tracker.trigger == Ad.ImpressionTrigger.OnLoad) {
                    this.handler.post(new DeferredUpdateTask(this, content));
                }
            }
        }
    }

    public final boolean startLoading() {
        // getAndSet(false) flushes the pending queue at most once, on the first call that finds
        // the running flag set.
        if (this.itemStore.running.getAndSet(false)) {
            this.eventTracker.flushQueue();
        }

        synchronized (this.lock) {
            // Only a fresh controller may load; a second load, or a load after close or error, is
            // reported as INVALID_STATE and returns false.
            if (this.state != FiveAdState.NOT_LOADED) {
                this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
                return false;
            }
            this.state = FiveAdState.LOADING;
        }

        // Applies the global sound preference to any player and overlay that already exist.
        this.toggleSound(ServiceLocator.getInstance().isSoundEnabled());
        return true;
    }

    /**
     * Requires both layout and player. Each corner is handled on its own and only for ALL_TIME or
     * BEFORE_VIEW_THROUGH rules. Size is the ratio times frame width, truncated: 0.1 × 720 gives
     * 72px. Top corners are placed against the frame size. The bottom-right overlay is anchored at
     * the video area's corner: offset (0,140) with a 720×405 video gives (720,545).
     */
    public final void addIcons(AdContent content, BounceLayout layout) {
        VideoPlayerView player = this.playerView.get();
        if (layout != null && player != null) {
            Ad.SlotInfo.Placement iconSettings = layout.findBounds(content.format, Ad.findSlot(content.ad, this.slotId));
            if (this.topLeftIcon == null && iconSettings != null) {
                Ad.SlotInfo.Trigger timing = iconSettings.topLeftRule;
                if (timing == Ad.SlotInfo.Trigger.ALL_TIME || timing == Ad.SlotInfo.Trigger.BEFORE_VIEW_THROUGH) {
                    int size = (int) (iconSettings.topLeftRatio * layout.frameSize.width);
                    synchronized (this.lock) {
                        // Creation and insertion happen under lock because removeIcons takes the
                        // same lock to check and remove these fields.
                        ImageView icon = (ImageView) (this.topLeftIcon = AdViewFactory.createTopLeftIcon(this.context, player, this));
                        BounceLayout.Dimension frameSize = layout.frameSize;
                        this.container.addView(icon, AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_LEFT, size, 0, frameSize.width, frameSize.height));
                    }
                }
            }

            if (this.topRightIcon == null && iconSettings != null) {
                Ad.SlotInfo.Trigger timing = iconSettings.topRightRule;
                if (timing == Ad.SlotInfo.Trigger.ALL_TIME || timing == Ad.SlotInfo.Trigger.BEFORE_VIEW_THROUGH) {
                    int size = (int) (iconSettings.topRightRatio * layout.frameSize.width);
                    synchronized (this.lock) {
                        ImageView icon = (ImageView) (this.topRightIcon = AdViewFactory.createTopRightIcon(this.context, player, this));
                        BounceLayout.Dimension frameSize = layout.frameSize;
                        this.container.addView(icon, AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_RIGHT, size, 0, frameSize.width, frameSize.height));
                    }
                }
            }

            if (this.bottomRightOverlay == null && iconSettings != null) {
                Ad.SlotInfo.Trigger timing = iconSettings.bottomRightRule;
                if (timing == Ad.SlotInfo.Trigger.ALL_TIME || timing == Ad.SlotInfo.Trigger.BEFORE_VIEW_THROUGH) {
                    int size = (int) (iconSettings.bottomRightRatio * layout.frameSize.width);
                    // The overlay is created and populated outside the lock; only its insertion
                    // into the container is locked.
                    this.bottomRightOverlay = new FrameLayout(this.context);
                    AdViewFactory.attachOverlay(this.context, this.bottomRightOverlay, this);
                    synchronized (this.lock) {
                        BounceLayout.Offset offset = layout.videoOffset;
                        BounceLayout.Dimension videoSize = layout.videoSize;
                        this.container.addView(this.bottomRightOverlay, AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.BOTTOM_RIGHT, size, 0, offset.x + videoSize.width, offset.y + videoSize.height));
                    }
                }
            }
        }
    }

    public AdContent getLoadedAd() {
        return this.loadedAd.get();
    }

    public final void onLoaded(AdContent content, boolean flagged) {
        // Tracking beacons are appended before the state check. sendTrackingBeacons only sends
        // them once loadedAd is set, which onLoaded itself never does.
        List<TrackedBeacon> beacons = content.ad.trackingBeacons;
        if (beacons != null) {
            this.trackingBeacons.addAll(beacons);
        }

        synchronized (this.lock) {
            // Accepts only LOADING, so it must follow startLoading; any other state is reported as
            // INVALID_STATE and skips the LOAD beacon.
            if (this.state != FiveAdState.LOADING) {
                this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADED;
        }

        Map<String, String> extras = new HashMap<>();
        // The flag is passed as the "laa"="1" parameter on the LOAD beacon and is otherwise
        // absent.
        if (flagged) {
            extras.put("laa", "1");
        }
        ShowRequest request = this.createBeaconRequest(BeaconType.LOAD, 0L);
        request.params = extras;
        this.eventTracker.enqueueAdBeacon(request);
        this.sendTrackingBeacons(TrackEvent.LOADED);
        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new LoadNotifier(holder));
        }
    }

    @Override
    public void onVolumeChanged(int playTime) {
        // Pauses progress tracking before the null check, so timers stop even when the call ends
        // in an error. With an ad present it sends the PAUSE beacon and repeatable PAUSE tracking,
        // reports AD_EVT_PAUSED with playTime, and posts PauseRunnable.
        this.progressTracker.pause();
        if (this.loadedAd.get() == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), playTime);
            return;
        }

        ShowRequest request = this.createBeaconRequest(BeaconType.PAUSE, playTime);
        this.eventTracker.enqueueAdBeacon(request);
        this.sendTrackingBeacons(TrackEvent.PAUSE);
        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_PAUSED, Integer.valueOf(playTime));
        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new PauseRunnable(holder));
        }
    }

    @Override
    public void onViewThrough(int playTime) {
        // Counterpart of the pause path: sends the RESUME beacon and repeatable RESUME tracking,
        // reports AD_EVT_PLAYING, and posts ResumeNotifier.
        if (this.loadedAd.get() == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), playTime);
            return;
        }

        ShowRequest request = this.createBeaconRequest(BeaconType.RESUME, playTime);
        this.eventTracker.enqueueAdBeacon(request);
        this.sendTrackingBeacons(TrackEvent.RESUME);
        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, Integer.valueOf(playTime));
        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new ResumeNotifier(holder));
        }
    }

    @Override
    public void onFirstQuartile(int playTime) {
        // Pauses progress tracking and reports a STALLED beacon; a missing ad is ignored silently
        // here rather than reported as an error.
        this.progressTracker.pause();
        if (this.getLoadedAd() != null) {
            ShowRequest request = this.createBeaconRequest(BeaconType.STALLED, playTime);
            this.eventTracker.enqueueAdBeacon(request);
            AdListenerHolder holder = this.listenerHolder.get();
            if (holder != null) {
                holder.handler.post(new StallNotifier(holder));
            }
        }
    }

    @Override
    public void onMidPoint(int playTime) {
        // Reports a RECOVERED beacon and notifies the listener; a missing ad is ignored without an
        // error.
        if (this.getLoadedAd() != null) {
            ShowRequest request = this.createBeaconRequest(BeaconType.RECOVERED, playTime);
            this.eventTracker.enqueueAdBeacon(request);
            AdListenerHolder holder = this.listenerHolder.get();
            if (holder != null) {
                holder.handler.post(new RecoverNotifier(holder));
            }
        }
    }

    public final void fireMoatEvent(MoatBridge.MoatAdEventType type, Integer value) {
        // With no tracker there is nothing to report, so events before initMoatTracking succeeds
        // are dropped.
        if (this.moatTracker == null) {
            return;
        }
        // Events are dispatched only on the main thread; calls from other threads are handed to
        // ScheduledTask via the main handler. A MoatException drops the event.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                MoatBridge.MoatAdEventWrapper moatAdEventWrapper;
                if (value != null) {
                    moatAdEventWrapper = new MoatBridge.MoatAdEventWrapper(type, value);
                } else {
                    moatAdEventWrapper = new MoatBridge.MoatAdEventWrapper(type);
                }

                this.moatTracker.dispatchEvent(moatAdEventWrapper);
            } catch (MoatException e) {
                String tag = TAG;
            }
        } else {
            this.handler.post(new ScheduledTask(this, type, value));
        }
    }

    public final void releaseAd() {
        // The atomic swap means the player is shut down by at most one call, even if onError and
        // onClose both release; container removal runs on every call.
        VideoAdView player = this.playerView.getAndSet(null);
        if (player != null) {
            player.player.e();
        }

        ViewUtils.removeFromParent(this.container);
    }

    /**
     * Clears and forgets the viewport, then rebuilds corner views that view-through removed. With
     * sendBeacon it sends REPLAY and the repeatable REWIND tracking. It reports playback
     * restarting at 0, marks the player PREPARING_FOR_REPLAY before reset, and posts
     * ReplayNotifier.
     */
    public final void replayFrom(int playTime, boolean sendBeacon) {
        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), playTime);
            return;
        }

        AdViewport currentViewport = this.viewport;
        if (currentViewport != null) {
            currentViewport.clear();
        }
        this.viewport = null;
        this.addIcons(content, this.bounceLayout.get());
        if (sendBeacon) {
            ShowRequest replayRequest = this.createBeaconRequest(BeaconType.REPLAY, playTime);
            this.eventTracker.enqueueAdBeacon(replayRequest);
            this.sendTrackingBeacons(TrackEvent.REWIND);
        }

        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, Integer.valueOf(0));
        VideoAdView player = this.playerView.get();
        if (player != null) {
            player.state = VideoAdView.PlayerState.PREPARING_FOR_REPLAY;
            player.player.reset();
        }
        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new ReplayNotifier(holder));
        }
    }

    public void setSoundEnabled(boolean enabled, FrameLayout overlay) {
        // The read-modify-save of the stored audio settings is locked; a new AudioSettings is
        // created when none is pending.
        synchronized (this.lock) {
            AudioSettings audioSettings = this.itemStore.pendingCallback.get();
            if (audioSettings == null) {
                audioSettings = new AudioSettings();
            }
            audioSettings.soundEnabled = enabled ? Ad.SoundSetting.ENABLED : Ad.SoundSetting.DISABLED;
            this.itemStore.saveConfig(audioSettings);
        }

        this.applySoundEnabled(enabled, overlay);
    }

    /**
     * The player's muted field is assigned the enabled flag and passed to setAudible, only when it
     * differs. The overlay is rebuilt through attachOverlay. An active tracking session gets
     * FULL_VOLUME or ZERO_VOLUME through MoatBridge.runSafely.
     */
    public final void applySoundEnabled(boolean enabled, FrameLayout overlay) {
        VideoAdView player = this.playerView.get();
        this.soundEnabled.set(enabled);
        if (player != null && player.muted != enabled) {
            player.muted = enabled;
            player.player.setAudible(player.muted);
        }

        if (overlay != null) {
            AdViewFactory.attachOverlay(this.context, overlay, this);
        }

        if (this.isSessionActive()) {
            Double volume;
            if (enabled) {
                volume = MoatBridge.MoatAdEventWrapper.FULL_VOLUME;
            } else {
                volume = MoatBridge.MoatAdEventWrapper.ZERO_VOLUME;
            }

            MoatBridge.runSafely("sound toggle to: " + volume, new ResultCallbackTask(this, volume));
        }
    }

    public void attachPlayer(VideoPlayerView player, BounceLayout layout) {
        // Without a loaded ad the player is not attached and nothing is reported.
        AdContent content = this.loadedAd.get();
        if (content == null) {
            return;
        }
        // Layout and player are stored before views are added, because addIcons at the end reads
        // playerView and replayFrom later reads bounceLayout.
        this.bounceLayout.set(layout);
        this.playerView.set(player);
        boolean enabled = this.soundEnabled.get();
        if (player.muted != enabled) {
            player.muted = enabled;
            player.player.setAudible(player.muted);
        }

        this.container.addView(player, layout.createLayoutParams());
        player.addOverlayViews();
        // The listener is installed before prepareOnVisibilityChange so the player has its
        // callback when preparation starts.
        PlayerEventListener callback = new PlayerEventListener(player);
        player.pendingTask.set(callback);
        player.prepareOnVisibilityChange();
        this.addIcons(content, layout);
    }

    public void onClick(int playTime) {
        if (this.loadedAd.get() == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), playTime);
            return;
        }

        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), playTime);
        } else {
            AdListenerHolder holder = this.listenerHolder.get();
            // The click beacon is typed REDIRECT with closeAfterRedirect false. CLICK_BEACON
            // tracking is repeatable, so every click sends its URLs. The URL opening runs in
            // OpenUrlTask on a new thread, off the caller's thread.
            ShowRequest clickRequest = this.createBeaconRequest(BeaconType.REDIRECT, playTime);
            clickRequest.closeAfterRedirect = false;
            String adSlotId = this.slotId;
            this.sendTrackingBeacons(TrackEvent.CLICK_BEACON);
            OpenUrlTask enqueueTask = new OpenUrlTask(this, clickRequest, adSlotId, holder, content, true);
            (new Thread(enqueueTask)).start();
        }
    }

    public final void sendTrackingBeacons(TrackEvent event) {
        if (this.loadedAd.get() == null) {
            return;
        }
        // For an event outside repeatableEvents, a URL goes out only the first time HashSet.add
        // accepts it. With two LOADED beacons sharing one URL, it is sent once. A PAUSE URL is
        // sent on every pause.
        for (TrackedBeacon beacon : this.trackingBeacons) {
            if (beacon.event == event) {
                String url = beacon.url;
                if (!this.repeatableEvents.contains(event)) {
                    if (!this.sentBeaconUrls.containsKey(event)) {
                        this.sentBeaconUrls.put(event, new HashSet<>());
                    }
                    if (!this.sentBeaconUrls.get(event).add(url)) {
                        continue;
                    }
                }
                this.eventTracker.enqueueVastBeacon(url);
            }
        }
    }

    public final void initMoatTracking(AdContent content) {
        String tag = TAG;
        Ad ad = content.ad;
        // Setup needs an ad with tracker config and an attached player in a state other than IDLE
        // or ERROR; otherwise it returns without a tracker.
        if (ad != null) {
            Ad.FormatInfo formatInfo = ad.formatInfo;
            if (formatInfo != null && formatInfo.tracker != null) {
                VideoAdView player = this.playerView.get();
                if (player == null) {
                    String noPlayerTag = TAG;
                    return;
                }
                VideoAdView.PlayerState playerState = player.state;
                if (playerState == VideoAdView.PlayerState.IDLE || playerState == VideoAdView.PlayerState.ERROR) {
                    String notReadyTag = TAG;
                    return;
                }
                Ad.TrackerConfig tracker = content.ad.formatInfo.tracker;
                try {
                    this.moatTracker = new MoatBridge.MoatFactoryWrapper().createCustomTracker(new MoatBridge.ReactiveVideoTrackerWrapper(tracker.url));
                    Map<String, String> params = new HashMap<>();
                    // Both keys and values go through expandMacros, so a value "{{CREATIVE_ID}}"
                    // is sent as the creative id number.
                    for (Ad.Macro macro : tracker.macros) {
                        params.put(this.expandMacros(macro.key), this.expandMacros(macro.value));
                    }
                    int playerDuration = player.getDuration();
                    // A positive player duration wins; 0 or less falls back to the ad's declared
                    // durationMs, for example 15000.
                    Integer duration = playerDuration > 0 ? Integer.valueOf(playerDuration) : content.ad.durationMs;
                    this.moatTracker.trackVideoAd(params, duration, player);
                    // For Impression-triggered trackers, the start event fires as soon as tracking
                    // begins.
                    if (tracker.trigger == Ad.ImpressionTrigger.Impression) {
                        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
                    }
                } catch (MoatException e) {
                    String failureTag = TAG;
                }
            }
        }
    }

    /**
     * Returns null when no ad is loaded or when the ad has no settings for this slot id.
     */
    public Ad.SlotInfo getAdSettings() {
        AdContent content = this.loadedAd.get();
        if (content == null) {
            return null;
        }
        return Ad.findSlot(content.ad, this.slotId);
    }

    public String getAdId() {
        AdContent content = this.loadedAd.get();
        if (content == null) {
            return null;
        }
        return content.ad.id;
    }

    /**
     * Reports NOT_LOADED instead of null while no ad is present.
     */
    public CreativeType getCreativeType() {
        AdContent content = this.getLoadedAd();
        if (content != null) {
            return content.ad.creativeType;
        }
        return CreativeType.NOT_LOADED;
    }

    /**
     * Read under lock so callers see the latest transition made by another thread.
     */
    public FiveAdState getState() {
        synchronized (this.lock) {
            return this.state;
        }
    }

    public final void handleRedirect(String target, Intent intent, AdListenerHolder holder) {
        // The intent is registered under the target key with the service locator before the click
        // is reported to the holder.
        ServiceLocator.getInstance().registerAction(target, new IntentAction(intent, this.context));
        holder.notifyClick();
    }

    public boolean isSessionActive() {
        return this.moatTracker != null;
    }

    public void toggleSound(boolean enabled) {
        // After replayFrom nulls the viewport, sound changes re-attach the bottom-right overlay
        // instead.
        AdViewport currentViewport = this.viewport;
        this.applySoundEnabled(enabled, currentViewport != null ? currentViewport.getContainer() : this.bottomRightOverlay);
    }

    public void load(boolean requestNew, AdRequestCallback callback) {
        // The timestamp is taken before the state check and is only used on the fresh-request
        // path.
        long requestTime = System.currentTimeMillis();
        ResultHandler resultHandler = new ResultHandler(this, callback, requestNew);
        // A rejected load returns without dispatching; startLoading has already reported
        // INVALID_STATE.
        if (!this.startLoading()) {
            return;
        }

        // requestNew asks the dispatcher for a new ad with the timing and tracker; otherwise it
        // fetches an already selected ad. Both deliver to the same ResultHandler.
        if (requestNew) {
            this.dispatcher.requestAd(this.eventTracker, this.adRequest, requestTime, resultHandler);
        } else {
            this.dispatcher.fetchSelectedAd(this.adRequest, resultHandler);
        }
    }

    public void onClose(int playTime) {
        synchronized (this.lock) {
            // Close is accepted from LOADED or ERROR, and the state becomes CLOSED before the ad
            // is checked, so a second close is rejected.
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
                this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), playTime);
                return;
            }
            this.state = FiveAdState.CLOSED;
        }

        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), playTime);
            return;
        }

        ShowRequest request = this.createBeaconRequest(BeaconType.CLOSE, playTime);
        this.eventTracker.enqueueAdBeacon(request);
        this.sendTrackingBeacons(TrackEvent.CLOSE);
        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_STOPPED, Integer.valueOf(playTime));
        // Views and player are released before the listener is told, and the tracking session is
        // stopped only if one exists.
        this.releaseAd();
        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new CloseRunnable(holder));
        }

        if (this.isSessionActive()) {
            MoatBridge.runSafely("stop tracking", new BackgroundTaskAdapter(this));
        }

        // Disposal comes last because every step above still reads the content.
        content.dispose();
    }

    public final void onImpression(long time) {
        synchronized (this.lock) {
            // Impressions are accepted only in LOADED; the lock is released before the beacon work
            // below.
            if (this.state != FiveAdState.LOADED) {
                this.onError(new ErrorInfo(AdErrorCode.INVALID_STATE), 0);
                return;
            }
        }

        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }

        content.setTimestamp(System.currentTimeMillis());
        ShowRequest impRequest = this.createBeaconRequest(BeaconType.IMPRESSION, time);
        impRequest.target = content.ad.impressionBeacon.trigger;
        this.eventTracker.enqueueAdBeacon(impRequest);
        this.sendTrackingBeacons(TrackEvent.IMPRESSION);
        Ad ad = content.ad;
        // UNTIL_IMPRESSION removes the ad's item from the store at impression. Otherwise a START
        // release policy pins it, and any other policy leaves the store untouched here.
        if (ad.clearPolicy == ClearPolicy.UNTIL_IMPRESSION) {
            this.itemStore.removeItems(Collections.singleton(ad.item));
        } else if (ad.releasePolicy == ReleasePolicy.START) {
            this.itemStore.pin(ad.item);
        }
        this.eventTracker.flushQueue();
        // Image creatives notify the listener directly on this thread, not through the holder's
        // handler.
        if (content.ad.creativeType == CreativeType.IMAGE) {
            AdListenerHolder holder = this.listenerHolder.get();
            if (holder != null) {
                holder.notifyImpressionImage();
            }
        }
    }

    @Override
    public void onLoaded() {
        // Reports video start: posts StartRunnable, then handles tracking. An Impression-triggered
        // tracker is created on the main thread if absent, and initMoatTracking fires START. Other
        // triggers fire START directly, which is dropped if no tracker exists.
        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            return;
        }

        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new StartRunnable(holder));
        }

        if (MoatBridge.status == MoatAvailability.EXISTS_AND_ENABLED) {
            Ad.FormatInfo formatInfo = content.ad.formatInfo;
            if (formatInfo != null) {
                Ad.TrackerConfig tracker = formatInfo.tracker;
                if (tracker != null) {
                    if (tracker.trigger == Ad.ImpressionTrigger.Impression) {
                        if (this.moatTracker == null) {
                            this.handler.post(new LegacyTrackerInitTask(this, content));
                        }
                    } else {
                        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
                    }
                }
            }
        }
    }

    @Override
    public void onThirdQuartile(int playTime) {
        if (this.loadedAd.get() == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), playTime);
            return;
        }

        // Progress timers are advanced on every time update before the tracking checks.
        this.progressTracker.seek(playTime);
        if (this.isSessionActive()) {
            AdContent content = this.loadedAd.get();
            if (content == null) {
                this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), playTime);
            } else {
                Ad ad = content.ad;
                // Thresholds use integer division and strict greater-than. With durationMs 20000
                // they are 5000, 10000 and 15000, so playTime 5001 fires the first quartile. A
                // jump straight to 16000 fires all three in one call.
                if (playTime > ad.durationMs.intValue() * 1 / 4 && !this.firstQuartileSent) {
                    this.firstQuartileSent = true;
                    this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_FIRST_QUARTILE, Integer.valueOf(playTime));
                }

                if (playTime > ad.durationMs.intValue() * 2 / 4 && !this.midPointSent) {
                    this.midPointSent = true;
                    this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_MID_POINT, Integer.valueOf(playTime));
                }

                if (playTime > ad.durationMs.intValue() * 3 / 4 && !this.thirdQuartileSent) {
                    this.thirdQuartileSent = true;
                    this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_THIRD_QUARTILE, Integer.valueOf(playTime));
                }
            }
        }
    }

    @Override
    public void onTimeUpdated(long playTime, double ratio) {
        // The overall maximum is kept: ratios 0.4, 0.9, 0.6 leave 0.9.
        this.maxViewability = Math.max(this.maxViewability, ratio);
        this.progressTracker.recordTime(playTime, ratio);
    }

    @Override
    public void onSkipped(int playTime) {
        AdContent content = this.loadedAd.get();
        if (content == null) {
            this.onError(new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), playTime);
            return;
        }

        ShowQueue tracker = this.progressTracker;
        long time = playTime;
        // recordViewThrough runs on every call, while the beacon and VT_100 tracking are sent only
        // the first time.
        tracker.recordViewThrough(playTime);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            ShowRequest request = this.createBeaconRequest(BeaconType.VIEW_THROUGH, time);
            this.eventTracker.enqueueAdBeacon(request);
            this.sendTrackingBeacons(TrackEvent.VT_100);
        }

        // Corner views come down at view-through; a replay chosen below rebuilds them through
        // replayFrom.
        this.removeIcons();
        ReleasePolicy releasePolicy = content.ad.releasePolicy;
        // A null, NONE or VIEW_THROUGH release policy pins the item and flushes; START was already
        // handled at impression.
        if (releasePolicy == null || releasePolicy == ReleasePolicy.NONE || releasePolicy == ReleasePolicy.VIEW_THROUGH) {
            this.itemStore.pin(content.ad.item);
            this.eventTracker.flushQueue();
        }

        AdListenerHolder holder = this.listenerHolder.get();
        if (holder != null) {
            holder.handler.post(new ViewThroughNotifier(holder));
        }

        Ad.SlotInfo slotInfo = this.getAdSettings();
        Ad.SlotInfo.EndCardConfig replayConfig;
        Ad.SlotInfo.Mode replayMode;
        if (slotInfo != null && (replayConfig = slotInfo.endCardConfig) != null) {
            replayMode = replayConfig.mode;
        } else {
            // With no slot settings or end-card config the mode is NONE, so no replay starts.
            replayMode = Ad.SlotInfo.Mode.NONE;
        }

        // Ordinal 1 replays with a replay beacon, ordinal 2 replays without one.
        int ordinal = replayMode.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    this.replayFrom(playTime, false);
                }
            } else {
                this.replay(playTime);
            }
        }

        // Completion is reported after any replay has been started; it is dropped when no tracker
        // exists.
        this.fireMoatEvent(MoatBridge.MoatAdEventType.AD_EVT_COMPLETE, null);
    }

    /**
     * Always sends the REPLAY beacon and REWIND tracking.
     */
    public void replay(int playTime) {
        this.replayFrom(playTime, true);
    }

    public final void removeIcons() {
        AdContent content = this.loadedAd.get();
        VideoPlayerView player = this.playerView.get();
        // Nothing is removed unless both an ad and a player are present. Each view is removed and
        // nulled under its own lock acquisition, so addIcons can recreate it later.
        if (content != null && player != null) {
            synchronized (this.lock) {
                if (this.topLeftIcon != null) {
                    this.container.removeView(this.topLeftIcon);
                    this.topLeftIcon = null;
                }
            }
            synchronized (this.lock) {
                if (this.topRightIcon != null) {
                    this.container.removeView(this.topRightIcon);
                    this.topRightIcon = null;
                }
            }
            synchronized (this.lock) {
                if (this.bottomRightOverlay != null) {
                    this.container.removeView(this.bottomRightOverlay);
                    this.bottomRightOverlay = null;
                }
            }
        }
    }
}
