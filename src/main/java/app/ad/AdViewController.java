/*
 * Sets up a custom-layout ad view. The constructor copies collaborators out of the AdInitializer
 * and builds one LayoutController for the placement. When ad content arrives, onAdLoaded finds the
 * slot for that controller's slotId, builds an AdContentView from the stored collaborators, and
 * hands it with its tap listeners to the CustomLayoutView. A slot without a custom layout is
 * reported to the LayoutController as an error instead. The static getRenderer accessor lets the
 * tap listeners reach that same LayoutController.
 */
package app.ad;

import android.content.Context;

import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.cache.movie.download.MovieResourceCacheManager;
import app.ad.error.model.Ad;
import app.ad.spec.layout.LayoutSpec;
import app.ad.error.thread.LooperPool;
import app.ad.model.MediaConfig;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.ImageLoader;
import a.b.a.a.result.Clock;

public class AdViewController implements AdRequestCallback {
    public final Context context;
    public final LayoutController renderer;
    public final Logger adFrame;
    public final PollScheduler screenState;
    public final LooperPool eventBridge;
    public final CustomLayoutView adSession;
    public final MediaConfig imageLoader;
    public final boolean autoPlay;
    public final ImageLoader scheduler;
    public final Clock mediaMeta;
    public final EventDispatcher adSize;
    public final MovieResourceCacheManager layoutParams;
    public final AdResourceStore adSettings;

    /**
     * Set to CUSTOM_LAYOUT in the static block and passed to the LayoutController built in the
     * constructor.
     */
    public static final FiveAdFormat format;

    static {
        AdViewController.class.getName();
        format = FiveAdFormat.CUSTOM_LAYOUT;
    }

    public AdViewController(
            Context context,
            String placement,
            CustomLayoutView adSession,
            AdInitializer initializer,
            boolean adSource,
            boolean autoPlay
    ) {
        this.context = context;
        this.adFrame = initializer.keyFactory;
        this.adSession = adSession;
        this.layoutParams = initializer.movieCacheManager;
        this.adSize = initializer.stateObserver;
        this.adSettings = initializer.storageWorker;
        this.mediaMeta = initializer.clock;
        this.screenState = initializer.sequencer;
        this.scheduler = initializer.imageLoader;
        this.renderer = new LayoutController(
                context, placement, format, adSession, adSource, initializer
        );
        this.imageLoader = initializer.stateManager.snapshot;
        this.eventBridge = initializer.taskPool;
        this.autoPlay = autoPlay;
    }

    /**
     * Scales a width to a height using the layout's aspect ratio, in integer math: ratio 320 with
     * a layout 300 wide and 250 high gives 320 * 250 / 300 = 266. It returns 0 until the renderer
     * reports LOADED and a layout is set.
     */
    public int scaleToView(int ratio) {
        LayoutSpec layout = adSession.layout;
        if (renderer.getState() != FiveAdState.LOADED || layout == null) return 0;
        return ratio * layout.height / layout.width;
    }

    @Override
    public void onAdLoaded(AdContent adContent) {
        Ad.SlotInfo slotInfo = Ad.findSlot(adContent.ad, renderer.slotId);
        if (slotInfo != null && slotInfo.customLayout != null) {
            ViewEventListener eventTap = null;
            AdContentView contentView = AdContentView.create(context, adFrame,
                    adSize, adSettings, adContent, layoutParams, renderer,
                    mediaMeta, screenState, scheduler, imageLoader, eventBridge, autoPlay);
            // The ViewEventListener is created only when the custom layout contains HTML;
            // otherwise setup receives null for it.
            if (ViewUtils.containsHtml(slotInfo.customLayout)) {
                eventTap = new ViewEventListener(this, contentView);
            }
            ControllerEventListener tapListener = new ControllerEventListener(this, contentView);
            adSession.setup(contentView, adContent, eventTap, tapListener, null);
            adSession.setLayout(slotInfo.customLayout);
            renderer.attachPlayer(contentView);
        } else {
            renderer.onError(new ErrorInfo(AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG), 0);
        }
    }

    public static LayoutController getRenderer(AdViewController t) { return t.renderer; }
}
