/*
 * Links a LegacyAdController's playback to a FiveAdBounce. onSkipped closes the bounce and runs
 * the view-through steps: timer stop, a one-time beacon, pinning the ad item when the policy
 * allows, a listener event and an optional replay. onThirdQuartile takes each playback time
 * update, closes the bounce in redirect mode past its close time, and fires each Moat quartile
 * event once. replay reopens the bounce before restarting.
 */
package app.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdBounce;
import com.five_corp.ad.FiveAdFormat;

import app.ad.error.model.Ad;
import app.ad.error.model.Ad.SlotInfo;
import app.ad.error.model.ReleasePolicy;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.model.beacon.TrackEvent;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.beacon.ShowRequest;
import app.moat.wrapper.MoatBridge.MoatAdEventType;

public class VideoAdController extends LegacyAdController {

  public final FiveAdBounce bounce;

  public VideoAdController(
    FiveAdBounce bounce, Context context, String slotId,
    FiveAdFormat adType,
    FrameLayout adFrameForMutingButton,
    AdInitializer initializer) {
    super(context, slotId, adType, adFrameForMutingButton, initializer);
    this.bounce = bounce;
  }

  @Override
  public void onSkipped(int currentTimeMs) {
    // The bounce is closed even when the loaded ad is gone and an error is reported instead.
    FiveAdBounce.close(bounce);

    AdContent adRef = loadedAd.get();
    if(adRef == null) {
      onError(
          new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH),
          currentTimeMs);
    } else {
      // Stop the internal timer
      progressTracker.recordViewThrough(currentTimeMs);

      // Send viewthrough beacon
      if (!viewThroughSent) {
        // The flag lets the beacon and VT_100 tracking go out only once while it stays set.
        viewThroughSent = true;

        ShowRequest request = createBeaconRequest(BeaconType.VIEW_THROUGH, currentTimeMs);
        eventTracker.enqueueAdBeacon(request);
        sendTrackingBeacons(TrackEvent.VT_100);
      }
      removeIcons();

      final ReleasePolicy popTiming = adRef.ad.releasePolicy;
      // A missing policy is treated like NONE; any other policy leaves the item unpinned and the
      // queue unflushed here.
      if (popTiming == null || popTiming == ReleasePolicy.NONE || popTiming == ReleasePolicy.VIEW_THROUGH) {
        itemStore.pin(adRef.ad.item);
        eventTracker.flushQueue();
      }

      // Send viewthrough event
      final AdListenerHolder listenerHolder = this.listenerHolder.get();
      if (listenerHolder != null) {
        listenerHolder.notifyViewThrough();
      }

      // See if we should auto-replay
      SlotInfo adSettings = getAdSettings();
      // Without slot settings or an end card config no replay happens.
      SlotInfo.Mode replayType = SlotInfo.Mode.NONE;
      if (adSettings != null) {
        SlotInfo.EndCardConfig replayCandidate = adSettings.endCardConfig;
        if (replayCandidate != null) {
          replayType = replayCandidate.mode;
        }
      }

      // Ordinal 0 does nothing, 1 calls replay, which also reopens the bounce, and 2 calls
      // replayFrom with false and leaves the bounce closed.
      switch (replayType.ordinal()) {
        case 0:
          break;
        case 1:
          replay(currentTimeMs);
          break;
        case 2:
          replayFrom(currentTimeMs, false);
          break;
      }

      fireMoatEvent(MoatAdEventType.AD_EVT_COMPLETE, null);
    }
  }

  @Override
  public void onThirdQuartile(int currentTimeMs) {
    // In redirect mode, close the bounce once playback has passed its close time
    SlotInfo slotConfig = FiveAdBounce.controllerOf(bounce).getAdSettings();

    if(slotConfig != null) {
      SlotInfo.GestureSettings gestureConfig = slotConfig.gesture;
      if(gestureConfig != null) {
        SlotInfo.BounceSettings bounceConfig = gestureConfig.bounce;
        if(bounceConfig != null) {
          final boolean isRedirectMode =
              (bounceConfig.mode == SlotInfo.BounceMode.REDIRECT);

          // Example: with closeTimeMs 5000, the first update after 5000 ms, such as 5001, closes
          // the bounce.
          if(isRedirectMode && currentTimeMs > bounceConfig.closeTimeMs.intValue()) {
            FiveAdBounce.close(bounce);
          }
        }
      }
    }

    AdContent adRef = loadedAd.get();
    if(adRef == null) {
      onError(
          new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE),
          currentTimeMs);
    } else {
      // Start / restart the timers
      this.progressTracker.seek(currentTimeMs);

      // Moat beacons are only sent while the session is active
      if (this.isSessionActive()) {
        // The loaded ad is read again before the quartile checks, and its absence is reported with
        // its own error code.
        adRef = loadedAd.get();
        if(adRef == null) {
          onError(
              new ErrorInfo(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON),
              currentTimeMs);
        } else {

          Ad ad = adRef.ad;
          // Example: a 20000 ms ad crosses 5000, 10000 and 15000 ms; an update at 12000 fires
          // first quartile and midpoint together if neither was sent, since each check stands
          // alone.
          if (currentTimeMs > (1 * ad.durationMs) / 4 && !this.firstQuartileSent) {
            this.firstQuartileSent = true;
            this.fireMoatEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, currentTimeMs);
          }
          if (currentTimeMs > (2 * ad.durationMs) / 4 && !this.midPointSent) {
            this.midPointSent = true;
            this.fireMoatEvent(MoatAdEventType.AD_EVT_MID_POINT, currentTimeMs);
          }
          if (currentTimeMs > (3 * ad.durationMs) / 4 && !this.thirdQuartileSent) {
            this.thirdQuartileSent = true;
            this.fireMoatEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, currentTimeMs);
          }
        }
      }
    }
  }

  @Override
  public void replay(int currentTimeMs) {
    // The bounce is reopened first, then replayFrom runs with true.
    FiveAdBounce.reopen(bounce);
    replayFrom(currentTimeMs, true);
  }
}
