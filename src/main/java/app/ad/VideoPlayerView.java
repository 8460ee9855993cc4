/*
 * Plays a video ad inside a frame and manages what is drawn over it. refresh drives the play and
 * pause states from the visible ratio and updates a countdown text. release and reportProgress
 * place a thumbnail icon and a timer text at the positions named by the ad's layout, while
 * notifySeek removes both and may show an end card built from the layout's end card config.
 * Tracker and button actions come back through dispatchAction to handleAction, which calls the
 * controller; all pixel sizes come from the BounceLayout.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.model.MediaConfig;
import app.ad.error.resource.ImageLoader;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.model.Ad.AdUnit;
import app.ad.error.model.Ad.AdUnit.ButtonAction;
import app.ad.error.model.Ad.AdUnit.Item;
import app.ad.error.model.Ad.AdUnit.Layout;
import app.ad.error.model.Ad.AdUnit.Mode;
import app.ad.error.model.Ad.AdUnit.EndCardConfig;
import app.ad.error.model.Ad.AdUnit.Position;
import app.ad.error.thread.LooperPool;
import app.cache.movie.download.MovieResourceCacheManager;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoPlayerView extends VideoAdView {
    public final FrameLayout container;
    public final LegacyAdController controller;
    public final BounceLayout layoutInfo;
    public final ImageLoader playbackEventSink;
    public final FrameLayout secondaryContainer;
    public static final String TAG = "a.b.a.z";
    public TextView timerText;
    public ImageView thumbnailView;

    public VideoPlayerView(Context context, Logger handler, EventDispatcher activity, AdResourceStore uHandler, AdContent content, MovieResourceCacheManager movieCache, BounceLayout layout, FrameLayout frameLayout, FrameLayout frameLayout2, LegacyAdController adController, PollScheduler eventTracker, ImageLoader playbackEventSink, MediaConfig mediaConfig, LooperPool config) {
        // The superclass layout spec is built from the padding pair, the adBounds origin and the
        // bounds size, in that order.
        super(context, handler, activity, uHandler, content, movieCache, adController, new AdContentView.LayoutSpec(layout.padding.right, layout.padding.bottom, layout.adBounds.left, layout.adBounds.top, layout.bounds.width, layout.bounds.height), true, 200L, eventTracker, playbackEventSink, mediaConfig, config, true);
        FrameLayout frameLayout3;
        // A null frameLayout makes this view its own container, so the end cards built later
        // always receive a non-null container.
        if (frameLayout != null) {
            frameLayout3 = frameLayout;
        } else {
            frameLayout3 = this;
        }
        this.container = frameLayout3;
        this.secondaryContainer = frameLayout2;
        this.controller = adController;
        this.layoutInfo = layout;
        this.playbackEventSink = playbackEventSink;
    }

    public static LegacyAdController getController(VideoPlayerView view) {
        return view.controller;
    }

    public static void dispatchAction(VideoPlayerView view, ButtonAction action, int position) {
        view.handleAction(action, position);
    }

    /**
     * Maps by ordinal: 1 replays from the given position, 2 is a click at that position, and 4
     * toggles sound by inverting the controller's current flag; every other ordinal does nothing.
     */
    public final void handleAction(ButtonAction action, int position) {
        switch (action.ordinal()) {
            case 1:
                controller.replay(position);
                return;
            case 2:
                controller.onClick(position);
                return;
            case 4:
                controller.setSoundEnabled(!controller.soundEnabled.get(), null);
                return;
            default:
                return;
        }
    }

    @Override
    public void refresh() {
        boolean visible;
        int movieProgress = this.player.getPosition();
        // An IllegalStateException inside this block skips only the timer update; the visibility
        // logic below still runs.
        try {
            // For example, 4200 ms left shows 5 and 999 ms shows 1, while exactly 5000 ms shows 6
            // because only values above 5000 blank the text.
            int remaining = getDuration() - movieProgress;
            if (timerText != null) {
                // The countdown is only shown for the last five seconds.
                timerText.setText(remaining > 5000 ? "" : Integer.toString((remaining / 1000) + 1));
            }
        } catch (IllegalStateException e) {
        }
        double threshold = this.adData.ad.minViewableRatio;
        double ratio = getVisibleRatio();
        // Playback is wanted only when the visible ratio passes the ad's minimum viewable ratio
        // and the view is neither paused nor has autoplay off.
        if (ViewUtils.isAboveThreshold(ratio, threshold) && !this.paused && !this.autoplayOff) {
            visible = true;
        } else {
            visible = false;
        }
        // PLAYING pauses when playback is not wanted; FIRST_FRAME_RENDERED, PAUSED and
        // PREPARED_FOR_REPLAY start when it is wanted, where a first start reports onLoaded and a
        // resume from pause goes through reportProgress, which also rebuilds the overlays; other
        // states are left alone.
        if (this.state == PlayerState.PLAYING && !visible) {
            this.state = PlayerState.PAUSED;
            this.player.pause();
        } else if (this.state == PlayerState.FIRST_FRAME_RENDERED && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
            this.eventListener.onLoaded();
        } else if (this.state == PlayerState.PAUSED && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
            reportProgress(this.player.getPosition());
        } else if (this.state == PlayerState.PREPARED_FOR_REPLAY && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
        }
        // Every refresh in the PLAYING state passes the position to onThirdQuartile, and every
        // refresh in any state reports the time and visible ratio to onTimeUpdated.
        if (this.state == PlayerState.PLAYING) {
            this.eventListener.onThirdQuartile(this.player.getPosition());
        }
        this.eventListener.onTimeUpdated(System.currentTimeMillis(), ratio);
    }

    @Override
    public void notifySeek(int i) {
        ViewUtils.removeFromParent(this.thumbnailView);
        AdViewport endCardView = null;
        this.thumbnailView = null;
        ViewUtils.removeFromParent(this.timerText);
        this.timerText = null;
        AdUnit adUnit = this.controller.getAdSettings();
        // No end card is built when there are no settings, no end card config, or the mode is
        // either replay mode; the overlays are still removed and onSkipped still fires.
        if (!(adUnit == null || adUnit.endCardConfig == null)) {
            EndCardConfig div = adUnit.endCardConfig;
            if (!(div.mode == Mode.REPLAY_WITH_BEACON || div.mode == Mode.REPLAY_WITHOUT_BEACON)) {
                // Only format ordinals 0 through 5 reach the card choice; any other format gets no
                // end card.
                switch (this.adData.format.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Card type by ordinal: 1 builds a DialogView from the image, 2 a
                        // WebAdView from the html, 3 a PanelAdView from the item; any other type,
                        // or a null part for the chosen type, leaves no card.
                        switch (div.type.ordinal()) {
                            case 1:
                                if (div.image != null) {
                                    endCardView = new DialogView(this.context, this, this.controller, div.image);
                                    break;
                                }
                                break;
                            case 2:
                                if (div.html != null) {
                                    endCardView = new WebAdView(this.context, this.factory, this.adData, this.layoutInfo, this, this.container, this.secondaryContainer, this.controller, div.html);
                                    break;
                                }
                                break;
                            case 3:
                                if (div.item != null) {
                                    Item item = div.item;
                                    endCardView = new PanelAdView(this.context, this.adData, this.layoutInfo, this, this.container, this.secondaryContainer, this.controller, item, this.playbackEventSink);
                                    break;
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (endCardView != null) {
            // The card becomes the controller's viewport before it is shown, so the controller
            // already points at it when show runs.
            this.controller.viewport = endCardView;
            endCardView.hide();
            endCardView.show();
        }
        this.eventListener.onSkipped(i);
    }

    @Override
    public void release() {
        // Places the overlays and stores a new PlayerEventListener for this view in pendingTask;
        // that listener is what fires the time-based tracker actions.
        addOverlayViews();
        this.pendingTask.set(new PlayerEventListener(this));
    }

    @Override
    public void reportProgress(int i) {
        // Both overlays are removed and nulled first so addOverlayViews treats them as missing and
        // builds new ones, after which view-through is reported at the given position.
        ViewUtils.removeFromParent(this.thumbnailView);
        this.thumbnailView = null;
        ViewUtils.removeFromParent(this.timerText);
        this.timerText = null;
        addOverlayViews();
        this.eventListener.onViewThrough(i);
    }

    /**
     * Adds the thumbnail icon and the timer text where the layout asks, skipping a position of
     * NONE and any view that still has a parent, so repeated calls do not stack duplicates; when
     * both share a position the thumbnail gets count 0 and the timer count 1.
     */
    public final void addOverlayViews() {
        // Counts how many views were already placed at each position.
        int[] counts = new int[]{0, 0, 0, 0, 0};
        AdUnit adUnit = this.controller.getAdSettings();
        if (adUnit != null && adUnit.layout != null) {
            Layout layout = adUnit.layout;
            // The icon size is scaled from the frame's width and height and is used for both
            // overlays' layout params.
            int iconSize = OverlayViews.getScaledSize(this.layoutInfo.bounds.width, this.layoutInfo.bounds.height);
            int right = this.layoutInfo.padding.right;
            int bottom = this.layoutInfo.padding.bottom;
            // A thumbnail that exists but has been detached, with a null parent, is recreated
            // rather than reattached.
            if (layout.imagePosition != Position.NONE &&
                (this.thumbnailView == null || this.thumbnailView.getParent() == null)) {
                    this.thumbnailView = OverlayViews.createIconView(this.context);
                    Position position = layout.imagePosition;
                    addView(this.thumbnailView, OverlayViews.createLayoutParams(position, iconSize, counts[position.index]++, right, bottom));

            }
            if (layout.timerPosition != Position.NONE &&
                (this.timerText == null || this.timerText.getParent() == null)) {
                    Context context = this.context;
                    // The text size is scaled from the padding pair rather than the frame and set
                    // in pixels at 90 percent; a scaled size of 40 gives 36 px text.
                    int textSize = OverlayViews.getScaledSize(right, bottom);
                    TextView timer = new TextView(context);
                    timer.setTextSize(0, textSize * 9 / 10);
                    // White text with a black shadow at 1.2 px offset and radius, centered by
                    // gravity 17, with font padding off so the digits sit centered in their box.
                    timer.setTextColor(-1);
                    timer.setShadowLayer(1.2F, 1.2F, 1.2F, -16777216);
                    timer.setGravity(17);
                    timer.setIncludeFontPadding(false);
                    this.timerText = timer;
                    Position position = layout.timerPosition;
                    addView(timer, OverlayViews.createLayoutParams(position, iconSize, counts[position.index]++, right, bottom));

            }
        }
    }
}
