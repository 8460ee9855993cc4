/*
 * Runs a full-screen ad in a translucent dialog on top of an activity. The constructor resolves
 * the activity, saves its requested orientation, and builds the dialog, the background container
 * and a main-looper handler. The controller then swaps between a main player view and a sub player
 * view, both built from the ad spec around the same shared content view, and forwards playback
 * progress to whichever one exists. View work is posted to the handler as tasks. close runs once,
 * restores the orientation and sound setting, and ends the ad through the layout controller.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.Ad;
import app.ad.error.model.MainPlayerResource;
import app.ad.error.model.SubPlayerResource;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.beacon.ShowRequest;
import app.moat.wrapper.MoatBridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FullScreenAdController implements ProgressListener {
    public static final String TAG = "a.b.a.Cc";
    public final Activity activity;
    /**
     * Guards close so that its teardown and events run at most once, even when several paths call
     * it.
     */
    public final AtomicBoolean finishing = new AtomicBoolean(false);
    public final Dialog dialog;
    public final AdContentView adHost;
    public final Ad.Spec spec;
    public final Handler handler;
    /**
     * After either switch method returns, at most one of subPlayer and mainPlayer is non-null,
     * because each method clears the other before building its own.
     */
    public AdContainerView subPlayer;
    public AdContainerView mainPlayer;
    public final LayoutController adSession;
    public final AdContent adRequest;
    public final FrameLayout container;
    /**
     * Read once from the activity in the constructor; close puts savedOrientation back after the
     * player views have changed it.
     */
    public final int savedOrientation;
    public final int savedUiVisibility;
    /**
     * Set only through the static setSavedUiVisibility and setSavedOrientation helpers below;
     * those helpers never touch the final saved* fields.
     */
    public int pendingUiVisibility;
    public int pendingOrientation;
    public final CustomLayoutView.OnItemTapListener itemTapListener;
    public final DeviceInfo deviceInfo;
    public final AdHolder.TouchCallback touchCallback;
    public final AdViewAttacher viewAttacher;
    public final WebAdView.WebAdListener webAdListener;
    public final ImageLoader imageLoader;
    /**
     * Whether the shared content view was started when the dialog opened; close restores sound to
     * this value when the sound mode's ordinal is 3.
     */
    public final boolean wasStarted;
    /** Progress views of the dialog, if the creative has them; the controller updates them. */
    public ProgressView progressBar = null;
    public ProgressView countdownBar = null;

    public FullScreenAdController(Context activity, AdContentView player, LayoutController adSession, AdContent request, Ad.Spec spec, AdViewAttacher viewAttacher, WebAdView.WebAdListener webAdListener, CustomLayoutView.OnItemTapListener itemTapListener, ImageLoader imageLoader) {
        this.adHost = player;
        this.adSession = adSession;
        this.adRequest = request;
        this.spec = spec;
        this.viewAttacher = viewAttacher;
        this.webAdListener = webAdListener;
        this.itemTapListener = itemTapListener;
        Activity activityContext = null;
        if (activity instanceof Activity) {
            activityContext = (Activity) activity;
        } else {
            // Contextがアクティビティでなければ、一時停止していないアクティビティをActivityThreadから探す
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Object currentActivityThread = clazz.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
                Field mActivitiesField = clazz.getDeclaredField("mActivities");
                mActivitiesField.setAccessible(true);
                Iterator iterator = ((Map) mActivitiesField.get(currentActivityThread)).values().iterator();
                // Records are scanned in the map's own iteration order and the loop stops at the
                // first one that is not paused, so when several activities are resumed, the pick
                // depends on that order.
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    Object activityRecord = iterator.next();
                    Class<?> activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field mActivityField = activityRecordClass.getDeclaredField("activity");
                        mActivityField.setAccessible(true);
                        activityContext = (Activity) mActivityField.get(activityRecord);
                        break;
                    }
                } while (true);
            } catch (Throwable th) {
                String tag = TAG;
            }

            if (activityContext == null) {
                throw new RuntimeException("Activity not found!");
            }
        }

        this.activity = activityContext;
        this.deviceInfo = new AndroidDeviceInfo(this.activity);
        this.imageLoader = imageLoader;
        this.dialog = new AdBackPressDialog(this, this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Passing the same value as both flags and mask sets that single window flag without
        // clearing any other flag.
        this.dialog.getWindow().setFlags(16777216, 16777216);
        this.container = new FrameLayout(this.activity);
        this.container.setBackgroundColor(ViewUtils.parseColor(this.spec.backgroundColor));
        this.savedOrientation = this.activity.getRequestedOrientation();
        this.savedUiVisibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        // Bound to the main looper, so every task posted here runs on the UI thread, whichever
        // thread built the controller.
        this.handler = new Handler(Looper.getMainLooper());
        this.wasStarted = this.adHost.isStarted();
        this.touchCallback = new CloseDialogCallback(this);
        this.handler.postDelayed(new LayoutUpdateTask(this), 200);
    }

    /**
     * Returns true only when some running process has the package's name and importance 100; a
     * null or empty process list gives false. RetryPollTask uses this to decide whether to close.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            String packageName = context.getPackageName();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

            ActivityManager.RunningAppProcessInfo info;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                info = iterator.next();
            } while (info.importance != 100 || !info.processName.equals(packageName));

            return true;
        } else {
            return false;
        }
    }

    public boolean isSoundEnabled() {
        return this.adSession.soundEnabled.get();
    }

    /**
     * Only the first call does anything. Video views are cleared first; sound is then set by the
     * spec's sound mode ordinal: 1 on, 2 off, 3 back to wasStarted, anything else unchanged.
     */
    public void close() {
        if (!this.finishing.getAndSet(true)) {
            if (this.mainPlayer != null) {
                this.mainPlayer.clearVideoView();
            }

            if (this.subPlayer != null) {
                this.subPlayer.clearVideoView();
            }

            switch (this.spec.sound.mode.ordinal()) {
                case 1:
                    this.adSession.setSoundEnabled(true);
                    break;
                case 2:
                    this.adSession.setSoundEnabled(false);
                    break;
                case 3:
                    this.adSession.setSoundEnabled(this.wasStarted);
                    break;
            }

            this.dialog.dismiss();
            // The position is read before stop and is used for the reward close or for the
            // exit-full-screen beacon and Moat event.
            int position = this.adHost.getState();
            this.adHost.stop();
            this.activity.setRequestedOrientation(this.savedOrientation);
            // Reward ads end through adSession.close. Other formats return to the page view and
            // send EXIT_FULL_SCREEN with the position, but only when the session still has a
            // loaded ad and a live player; otherwise nothing more happens.
            if (this.adRequest.format == FiveAdFormat.VIDEO_REWARD) {
                this.adSession.close(position);
            } else {
                LayoutController adSession = this.adSession;
                AdContentView player = adSession.player.get();
                if (adSession.loadedAd.get() != null && player != null) {
                    adSession.mainHandler.post(new ShowPageTask(adSession, player));
                    adSession.fullScreenDialog = null;
                    ShowRequest request = adSession.createAdEvent(BeaconType.EXIT_FULL_SCREEN, position);
                    adSession.beaconSender.enqueueAdBeacon(request);
                    adSession.sendEvent(MoatBridge.MoatAdEventType.AD_EVT_EXIT_FULLSCREEN, Integer.valueOf(position));
                }
            }

        }
    }

    /**
     * Always calls adSession.onClick(false); when fromDismiss is true, it also starts
     * RetryPollTask, which closes the controller once the app leaves the foreground.
     */
    public void onDismissed(boolean fromDismiss) {
        this.adSession.onClick(false);
        if (fromDismiss) {
            this.handler.post(new RetryPollTask(this));
        }

    }

    /**
     * Acts only when a loaded ad and a live player exist. The SEEK beacon carries the position
     * before the jump, with the target as the st parameter: at position 12, seekTo(30) sends
     * position 12 with st "30".
     */
    public void seekTo(int sec) {
        LayoutController adSession = this.adSession;
        AdContentView player = adSession.player.get();
        if (adSession.loadedAd.get() != null && player != null) {
            int position = player.getState();
            player.setStage(sec);
            Map params = new HashMap<>();
            params.put("st", "" + sec);
            ShowRequest request = adSession.createAdEvent(BeaconType.SEEK, position);
            request.params = params;
            adSession.beaconSender.enqueueAdBeacon(request);
        }
    }

    @Override
    public void onProgressChanged(int current, int duration) {
        if (this.mainPlayer != null) {
            this.mainPlayer.videoView.onProgressChanged(current, duration);
        }

        if (this.subPlayer != null) {
            this.subPlayer.videoView.onProgressChanged(current, duration);
        }

    }

    public boolean hasSubPlayer() {
        return this.subPlayer != null;
    }

    /**
     * Dispatches on the sub player type ordinal: 1 closes, 2 calls closeAd, and 0 and 3 show the
     * sub player; any other ordinal ignores the press.
     */
    public void onBackPressed() {
        switch (this.spec.subPlayer.type.ordinal()) {
            case 1:
                this.close();
                return;
            case 2:
                this.closeAd();
                return;
            case 0:
            case 3:
                this.switchToSubPlayer();
                return;
        }

    }

    /**
     * The main player is rebuilt before replay is requested on the session.
     */
    public void closeAd() {
        this.switchToMainPlayer();
        this.adSession.replay();
    }

    /**
     * Tears down the sub player, clearing its video view before removing its children, then builds
     * a new main player from the spec's main player type.
     */
    public void switchToMainPlayer() {
        this.container.removeAllViews();
        AdContainerView.AdConfig config = null;
        if (this.subPlayer != null) {
            this.subPlayer.clearVideoView();
            this.subPlayer.removeAllViews();
            this.subPlayer = null;
        }

        if (this.mainPlayer != null) {
            this.mainPlayer.removeAllViews();
        }

        this.mainPlayer = null;
        // Ordinal 0 builds from the layout and the ad. Ordinal 1 uses the resource only when both
        // it and itemTapListener are non-null; otherwise config stays null and the view is still
        // built with it. Any other ordinal returns, leaving no player and an empty container.
        switch (this.spec.mainPlayer.type.ordinal()) {
            case 0:
                config = new AdContainerView.AdConfig(this.spec.mainPlayer.layout, this.adRequest.ad);
                break;
            case 1:
                MainPlayerResource resource = this.spec.mainPlayer.resource;
                if (resource != null && this.itemTapListener != null) {
                    config = new AdContainerView.AdConfig(resource);
                }
                break;
            default:
                return;
        }
        this.mainPlayer = new AdContainerView(this.activity, this.adHost, this.adRequest, this, config, this.deviceInfo, this.viewAttacher, this.webAdListener, this.itemTapListener, this.touchCallback, this.imageLoader);
        // The activity takes the new player's orientation, and SwitchPlayerTask is posted to the
        // main looper.
        int orientation = this.mainPlayer.getOrientation();
        this.activity.setRequestedOrientation(orientation);
        this.handler.post(new SwitchPlayerTask(this));
    }

    /**
     * Mirrors switchToMainPlayer for the sub player type: ordinal 0 builds a layout view and 3
     * builds a container view from the resource when one is present, while 1 and 2 close instead
     * of building anything.
     */
    public void switchToSubPlayer() {
        this.container.removeAllViews();
        if (this.mainPlayer != null) {
            this.mainPlayer.clearVideoView();
            this.mainPlayer.removeAllViews();
            this.mainPlayer = null;
        }

        if (this.subPlayer != null) {
            this.subPlayer.removeAllViews();
        }

        this.subPlayer = null;
        switch (this.spec.subPlayer.type.ordinal()) {
            case 0:
                this.subPlayer = new AdLayoutView(this.activity, this.adHost, this.adRequest, this, this.spec.subPlayer.layout, this.deviceInfo, this.viewAttacher, this.itemTapListener, this.touchCallback, this.imageLoader);
                break;
            case 1:
                this.close();
                break;
            case 2:
                this.closeAd();
                break;
            case 3:
                SubPlayerResource resource = this.spec.subPlayer.resource;
                if (resource != null) {
                    this.subPlayer = new AdContainerView(this.activity, this.adHost, this.adRequest, this, new AdContainerView.AdConfig(resource), this.deviceInfo, this.viewAttacher, this.webAdListener, this.itemTapListener, this.touchCallback, this.imageLoader);
                }
                break;
        }

        // The orientation change and AddBannerTask follow only when a sub player was built; after
        // close or closeAd, nothing is added here.
        if (this.subPlayer != null) {
            int orientation = this.subPlayer.getOrientation();
            this.activity.setRequestedOrientation(orientation);
            this.handler.post(new AddBannerTask(this));
        }

    }

    /**
     * Static accessors let tasks and listeners in this package read the controller's fields, or
     * set them.
     */
    public static AdContent getAdRequest(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.adRequest;
    }

    public static AdContentView getAdHost(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.adHost;
    }

    /**
     * Writes pendingOrientation, not savedOrientation, and returns the value passed in.
     */
    public static int setSavedOrientation(FullScreenAdController fullScreenAdController, int savedOrientation) {
        fullScreenAdController.pendingOrientation = savedOrientation;
        return savedOrientation;
    }

    /**
     * Writes pendingUiVisibility and returns the value passed in.
     */
    public static int setSavedUiVisibility(FullScreenAdController fullScreenAdController, int savedUiVisibility) {
        fullScreenAdController.pendingUiVisibility = savedUiVisibility;
        return savedUiVisibility;
    }

    public static Activity getActivity(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.activity;
    }

    public static AdContainerView getMainPlayer(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.mainPlayer;
    }

    public static Dialog getDialog(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.dialog;
    }

    public static AdContainerView getSubPlayer(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.subPlayer;
    }

    public static FrameLayout getContainer(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.container;
    }

    public static Handler getHandler(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.handler;
    }

    /**
     * Returns the deviceInfo field.
     */
    public static DeviceInfo getInternalView(FullScreenAdController fullScreenAdController) {
        return fullScreenAdController.deviceInfo;
    }
}
