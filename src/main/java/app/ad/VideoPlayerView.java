package app.ad;

import app.ad.error.AdContent;
import app.ad.model.AdSlot;
import app.ad.error.event.ImageLoader;
import app.ad.error.event.Key;
import app.ad.error.model.Ad.AdUnit;
import app.ad.error.model.Ad.AdUnit.ButtonAction;
import app.ad.error.model.Ad.AdUnit.Item;
import app.ad.error.model.Ad.AdUnit.Layout;
import app.ad.error.model.Ad.AdUnit.Mode;
import app.ad.error.model.Ad.AdUnit.Nested;
import app.ad.error.model.Ad.AdUnit.Position;
import app.ad.error.options.Config;
import app.cache.movie.download.MovieResourceCacheManager;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Video ad view with an optional countdown timer, thumbnail overlay and end card. The container
 * falls back to this view when no frame layout is given.
 */
public class VideoPlayerView extends VideoAdView {
    public final FrameLayout container;
    public final LegacyAdController controller;
    public final BounceLayout layoutInfo;
    public final ImageLoader playbackEventSink;
    public final FrameLayout secondaryContainer;
    public static final String TAG = "a.b.a.z";
    public TextView timerText;
    public ImageView thumbnailView;

    public VideoPlayerView(Context context, ViewHost handler, Output activity, Key uHandler, AdContent content, MovieResourceCacheManager movieCache, BounceLayout layout, FrameLayout frameLayout, FrameLayout frameLayout2, LegacyAdController adController, PlaybackEventTracker eventTracker, ImageLoader playbackEventSink, AdSlot mediaConfig, Config config) {
        // The layout spec takes padding right and bottom, adBounds left and top, then bounds width
        // and height, in that order.
        super(context, handler, activity, uHandler, content, movieCache, adController, new ContentView.LayoutSpec(layout.padding.right, layout.padding.bottom, layout.adBounds.left, layout.adBounds.top, layout.bounds.width, layout.bounds.height), true, 200L, eventTracker, playbackEventSink, mediaConfig, config, true);
        FrameLayout frameLayout3;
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

    public final void handleAction(ButtonAction action, int position) {
        // Only ordinals 1, 2 and 4 act, and any other action is ignored. Ordinal 4 flips the
        // controller's sound state.
        switch (action.ordinal()) {
            case 1:
                replayAd();
                return;
            case 2:
                controller.performClick(position);
                return;
            case 4:
                controller.setSoundEnabled(!controller.soundEnabled.get());
                return;
            default:
                return;
        }
    }

    @Override
    public void refresh() {
        boolean visible;
        int movieProgress = this.player.getCurrentPosition();
        try {
            int remaining = this.duration - movieProgress;
            // Shows remaining/1000 + 1 whole seconds, so 4200 ms left shows "5" and 999 ms shows
            // "1". Above 5000 ms the text is empty.
            if (timerText != null) {
                // The countdown is only shown for the last five seconds.
                timerText.setText(remaining > 5000 ? "" : Integer.toString((remaining / 1000) + 1));
            }
        } catch (IllegalStateException e) {
        }
        double threshold = this.adContent.ad.viewabilityThreshold;
        double ratio = getViewableRatio();
        // Playback runs only when the viewable ratio clears the ad's threshold and the view is
        // neither paused nor autoplay-off.
        if (ViewUtils.isAboveThreshold(ratio, threshold) && !this.paused && !this.autoplayOff) {
            visible = true;
        } else {
            visible = false;
        }
        // Only the first start fires onStart, and only a resume from PAUSED reports progress. A
        // start after replay preparation fires neither.
        if (this.state == PlayerState.PLAYING && !visible) {
            this.state = PlayerState.PAUSED;
            this.player.pause();
        } else if (this.state == PlayerState.FIRST_FRAME_RENDERED && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
            this.events.onStart();
        } else if (this.state == PlayerState.PAUSED && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
            reportProgress(this.player.getCurrentPosition());
        } else if (this.state == PlayerState.PREPARED_FOR_REPLAY && visible) {
            this.state = PlayerState.PLAYING;
            this.player.start();
        }
        if (this.state == PlayerState.PLAYING) {
            this.events.onProgress(this.player.getCurrentPosition());
        }
        // Viewability is reported on every refresh, whatever the state.
        this.events.onViewability(System.currentTimeMillis(), ratio);
    }

    /**
     * Removes the thumbnail and timer, shows an end card if the unit defines one, and always
     * reports onComplete with the given position.
     */
    @Override
    public void notifySeek(int i) {
        ViewUtils.removeFromParent(this.thumbnailView);
        EndCardView endCardView = null;
        this.thumbnailView = null;
        ViewUtils.removeFromParent(this.timerText);
        this.timerText = null;
        AdUnit adUnit = this.controller.getAdUnit();
        if (!(adUnit == null || adUnit.endCardConfig == null)) {
            Nested div = adUnit.endCardConfig;
            // The replay modes get no end card.
            if (!(div.mode == Mode.REPLAY_WITH_BEACON || div.mode == Mode.REPLAY_WITHOUT_BEACON)) {
                switch (this.adContent.format.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Type 1 builds an image card, 2 an HTML card and 3 an item card. Each
                        // needs its payload, or no card is shown.
                        switch (div.type.ordinal()) {
                            case 1:
                                if (div.image != null) {
                                    endCardView = new ImageEndCardView(this.context, this, this.controller, div.image);
                                    break;
                                }
                                break;
                            case 2:
                                if (div.html != null) {
                                    endCardView = new WebAdView(this.context, this.host, this.adContent, this.layoutInfo, this, this.container, this.secondaryContainer, this.controller, div.html);
                                    break;
                                }
                                break;
                            case 3:
                                if (div.item != null) {
                                    Item item = div.item;
                                    endCardView = new ItemEndCardView(this.context, this.adContent, this.layoutInfo, this, this.container, this.secondaryContainer, this.controller, item, this.playbackEventSink);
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
            // The card is stored on the controller before prepare and show run.
            this.controller.activeEndCard = endCardView;
            endCardView.prepare();
            endCardView.show();
        }
        this.events.onComplete(i);
    }

    /**
     * Adds the overlays, then routes later player events to a PlayerEventListener.
     */
    @Override
    public void release() {
        addOverlayViews();
        this.playerEvents.set(new PlayerEventListener(this));
    }

    @Override
    public void reportProgress(int i) {
        // The old views are detached and nulled first, so addOverlayViews builds fresh ones on
        // each resume.
        ViewUtils.removeFromParent(this.thumbnailView);
        this.thumbnailView = null;
        ViewUtils.removeFromParent(this.timerText);
        this.timerText = null;
        addOverlayViews();
        this.events.onResume(i);
    }

    /**
     * Adds the thumbnail and timer only when they are absent or detached, so repeated calls do not
     * stack duplicates. Position.index must lie in 0–4 to fit the counts array.
     */
    public final void addOverlayViews() {
        // Counts how many views were already placed at each position.
        int[] counts = new int[]{0, 0, 0, 0, 0};
        AdUnit adUnit = this.controller.getAdUnit();
        if (adUnit != null && adUnit.layout != null) {
            Layout layout = adUnit.layout;
            int iconSize = OverlayViews.getScaledSize(this.layoutInfo.bounds.width, this.layoutInfo.bounds.height);
            int right = this.layoutInfo.padding.right;
            int bottom = this.layoutInfo.padding.bottom;
            if (layout.imagePosition != Position.NONE &&
                (this.thumbnailView == null || this.thumbnailView.getParent() == null)) {
                    this.thumbnailView = OverlayViews.createIconView(this.context);
                    Position position = layout.imagePosition;
                    // Placed before the timer, so when both share a position the timer takes the
                    // next slot.
                    addView(this.thumbnailView, OverlayViews.createLayoutParams(position, iconSize, counts[position.index]++, right, bottom));

            }
            if (layout.timerPosition != Position.NONE &&
                (this.timerText == null || this.timerText.getParent() == null)) {
                    Context context = this.context;
                    // Text size derives from padding right and bottom, not from the icon size.
                    // Unit 0 is pixels, so a scaled size of 40 gives 36 px at 9/10.
                    int textSize = OverlayViews.getScaledSize(right, bottom);
                    TextView timer = new TextView(context);
                    timer.setTextSize(0, textSize * 9 / 10);
                    // White text with a black shadow, centered by gravity 17.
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
