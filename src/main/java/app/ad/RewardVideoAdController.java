/*
 * Controls a full-screen reward video ad for one slot. The constructor copies shared collaborators
 * from the AdInitializer held by the ServiceLocator singleton and builds a LayoutController for
 * the slot in the reward format. When an ad arrives through onAdLoaded, the controller checks that
 * the ad has a slot for this id. It then either builds an AdContentView and attaches it to the
 * presenter or reports a no-config error. tryShow later enters full screen once the presenter
 * reports LOADED.
 */
package app.ad;

import android.app.Activity;
import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.cache.movie.download.MovieResourceCacheManager;
import app.ad.error.thread.LooperPool;
import app.ad.error.model.Ad;
import app.ad.model.MediaConfig;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.ImageLoader;
import a.b.a.a.result.Clock;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;

public class RewardVideoAdController implements AdRequestCallback {
    public static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;

    static {
        RewardVideoAdController.class.getName();
    }

    public final Activity activity;

    public final LayoutController adPresenter;
    public final Logger adConfig;

    public final MovieResourceCacheManager eventHandler;
    public final EventDispatcher logger;
    public final AdResourceStore networkClient;

    public final Clock storageManager;
    public final PollScheduler viewManager;
    public final ImageLoader cacheStore;
    public final MediaConfig timerService;
    public final LooperPool rewardCallbacks;


    public RewardVideoAdController(final Activity activity, final String adId) {
        this.activity = activity;

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        AdInitializer adInitializer = serviceLocator.adInitializer;
        this.adConfig = adInitializer.keyFactory;
        this.eventHandler = adInitializer.movieCacheManager;
        this.logger = adInitializer.stateObserver;
        this.networkClient = adInitializer.storageWorker;
        // The presenter holds the slot id, the load state and the attached content view, all of
        // which the other methods read back.
        this.adPresenter = new LayoutController(activity, adId, REWARD_FORMAT, null, false, adInitializer);
        this.storageManager = adInitializer.clock;
        this.viewManager = adInitializer.sequencer;
        this.cacheStore = adInitializer.imageLoader;
        this.timerService = adInitializer.stateManager.snapshot;
        this.rewardCallbacks = adInitializer.taskPool;
    }

    public String getAdId() {
        return this.adPresenter.slotId;
    }

    public boolean tryShow() {
        final LayoutController presenter = this.adPresenter;
        // Shows only when the ad is loaded and a content view is attached; otherwise it returns
        // false and changes nothing.
        if (presenter.getState() == FiveAdState.LOADED) {
            final AdContentView contentView = presenter.player.get();
            if (contentView != null) {
                // Passes the inline view's current progress, so full screen starts from that
                // point.
                presenter.enterFullScreen(contentView.getProgress());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAdLoaded(final AdContent adContent) {
        // A missing slot for this id is reported as a no-config error with the extra argument 0,
        // and no view is built.
        if (null == Ad.findSlot(adContent.ad, getAdId())) {
            this.adPresenter.onError(new ErrorInfo(AdErrorCode.VIDEO_REWARD_CONTROLLER_NO_CONFIG), 0);
        } else {
            AdContentView contentView = AdContentView.create(this.activity, this.adConfig, this.logger, this.networkClient, adContent, this.eventHandler, this.adPresenter, this.storageManager, this.viewManager, this.cacheStore, this.timerService, this.rewardCallbacks, true);
            this.adPresenter.attachPlayer(contentView);
        }
    }
}
