/*
 * Hosts a full-screen ad: a CustomLayoutView that plays the movie layout, an optional poster image
 * behind it, and overlay views (action button, mute button, end card, player controls) placed from
 * an AdConfig. startAd wires the video view to its factory, resolver and listeners, adds the
 * poster and the video, then calls setupViews, which rebuilds every overlay and records it with
 * its trigger in clickableViews. onMeasure picks the portrait or landscape layout by aspect, fits
 * the video view to it and rebuilds the overlays again. Progress updates drive the controls and
 * end card, and onPlayStateChanged applies the configured click behavior to the overlays.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.ad.error.AdContent;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.ActionButton;
import app.ad.error.model.ActionKind;
import app.ad.error.model.ActionTrigger;
import app.ad.error.model.Ad;
import app.ad.error.model.AdDescriptor;
import app.ad.error.model.MainPlayerLayout;
import app.ad.error.model.AdResource;
import app.ad.spec.AdSize;
import app.ad.error.model.Anchor;
import app.ad.error.model.ClickBehavior;
import app.ad.error.model.EndCardSpec;
import app.ad.error.model.FullAdSpec;
import app.ad.error.model.MuteButton;
import app.ad.error.model.OrientationMode;
import app.ad.error.model.OverlayStyle;
import app.ad.error.model.Placement;
import app.ad.core.config.ControlsSpec;
import app.ad.error.model.SimpleAdSpec;
import com.adkit.sdk.core.model.Hits.HitItem;
import app.ad.error.model.layout.HitType;
import app.ad.spec.layout.ItemContent;
import app.ad.spec.layout.LayoutItem;
import app.ad.spec.layout.LayoutSpec;
import app.ad.spec.layout.MovieRef;
import a.b.a.a.result.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdContainerView extends FrameLayout implements ProgressListener, AdLayoutHook {
    static {
        AdContainerView.class.toString();
    }

    public final Activity activity;
    public final AdConfig adConfig;
    /**
     * Cast to AndroidDeviceInfo in addPositionedView to read the orientation and screen width that
     * overlay placement depends on.
     */
    public final DeviceInfo layoutProvider;
    public final AdContent mediaResolver;
    public final ImageLoader imageLoader;
    /**
     * Every overlay passed to addViewWithTrigger, keyed by view, including ones not attached yet.
     * setupViews detaches these views and empties the map (ViewUtils.removeViews clears it).
     */
    public final Map<View, ActionTrigger> clickableViews = new HashMap<>();

    public final FullScreenAdController playerController;
    /**
     * Both listeners are handed to videoView.setup in startAd; reassigning these fields afterwards
     * does not change the objects already passed.
     */
    public WebAdView.WebAdListener listenerA;
    public CustomLayoutView.OnItemTapListener listenerB;
    public final AdViewAttacher eventRouter;
    /**
     * Created in the constructor but attached only in startAd, at 0x0; onMeasure later gives it
     * the size fitted to the active layout.
     */
    public final CustomLayoutView videoView;

    /**
     * Reaches the video view only when the config's touchEnabled is true.
     */
    public final AdHolder.TouchCallback touchCallback;
    public final AdContentView viewFactory;
    /**
     * Null until setupViews builds controls from a seek-bar spec, and replaced on each setupViews
     * call; updateProgress checks for null.
     */
    public PlayerControlsView seekBarView = null;
    /**
     * Starts as a blank placeholder; startAd replaces it with a loaded poster only when the config
     * has an image for the current aspect.
     */
    public ImageView posterImage;
    /**
     * Null unless the config has an end card; updateEndCard tests it before swapping buttons.
     */
    public FrameLayout endCardContainer = null;
    /**
     * Either button may be null when createActionView returns null; updateEndCard checks each
     * before attaching it.
     */
    public View closeButton;
    public View replayButton;

    /**
     * Last measure specs seen; both start at 0, so the first onMeasure with a nonzero spec does
     * the layout work, and repeated passes with the same specs skip it.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    public AdContainerView(Activity activity, AdContentView viewFactory, AdContent mediaResolver, FullScreenAdController playerController, AdConfig adConfig, DeviceInfo layoutProvider, AdViewAttacher eventRouter, WebAdView.WebAdListener listenerA, CustomLayoutView.OnItemTapListener listenerB, AdHolder.TouchCallback touchCallback, ImageLoader imageLoader) {
        super(activity);
        this.activity = activity;
        this.viewFactory = viewFactory;
        this.mediaResolver = mediaResolver;
        this.playerController = playerController;
        this.adConfig = adConfig;
        this.layoutProvider = layoutProvider;
        this.eventRouter = eventRouter;
        this.listenerA = listenerA;
        this.listenerB = listenerB;
        // The video view exists from construction, before startAd wires it.
        this.videoView = new CustomLayoutView(activity, ServiceLocator.getInstance().adInitializer);
        this.posterImage = new ImageView(activity);
        this.touchCallback = touchCallback;
        this.imageLoader = imageLoader;
    }

    // Returns an ActivityInfo screen orientation value for the configured mode and the current display rotation.
    public int getOrientation() {
        Activity activity = this.activity;
        OrientationMode orientationMode = adConfig.orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotation follows the Surface.ROTATION values 0 to 3. Mode ordinal 0 follows the device:
        // rotation 1 gives landscape (0), 2 reverse portrait (9), 3 reverse landscape (8),
        // anything else portrait (1). Ordinal 1 locks landscape, reversed only at rotation 3;
        // ordinal 2 locks portrait, reversed only at rotation 2; any other mode returns -1,
        // unspecified.
        switch (orientationMode.ordinal()) {
            case 0:
                switch (rotation) {
                    case 1:
                        return 0;
                    case 2:
                        return 9;
                    case 3:
                        return 8;
                    default:
                        return 1;
                }
            case 1:
                if (rotation == 3) {
                    return 8;
                }
                return 0;
            case 2:
                if (rotation == 2) {
                    return 9;
                }
                return 1;
            default:
                return -1;
        }
    }

    public void onPlayStateChanged() {
        ClickBehavior clickBehavior = this.adConfig.clickBehavior;
        if (clickBehavior == null) {
            return;
        }
        // A null behavior does nothing. Ordinal 1 skips through the ad session, ordinal 2
        // dismisses with the config's dismissable flag, ordinal 3 toggles the overlays, and other
        // ordinals do nothing.
        switch (clickBehavior.ordinal()) {
            case 1:
                this.playerController.adSession.skip();
                return;
            case 2:
                this.playerController.onDismissed(this.adConfig.dismissable);
                return;
            case 3:
                // Toggle: when no ON_TAP overlay is attached, every recorded overlay, whatever its
                // trigger, goes to showWithAnimation with the map and overlay style; while any
                // ON_TAP overlay is attached, each ON_TAP overlay is faded out with duration 0. So
                // taps alternate between showing and hiding them.
                Map<View, ActionTrigger> clickables = this.clickableViews;
                OverlayStyle overlayStyle = this.adConfig.overlayStyle;
                boolean allHide = true;
                Iterator<Map.Entry<View, ActionTrigger>> it = clickables.entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Map.Entry<View, ActionTrigger> entry = it.next();
                    View view = entry.getKey();
                    ActionTrigger trigger = entry.getValue();
                    // Detached views don't count, so ON_TAP views that have faded out or were
                    // never attached are ignored here.
                    if (trigger == ActionTrigger.ON_TAP && view.getParent() != null) {
                        allHide = false;
                        break;
                    }
                }
                if (allHide) {
                    for (View view2 : clickables.keySet()) {
                        ViewUtils.showWithAnimation(clickables, view2, this, overlayStyle);
                    }
                    return;
                }
                for (Map.Entry<View, ActionTrigger> entry2 : clickables.entrySet()) {
                    View view3 = entry2.getKey();
                    ActionTrigger trigger2 = entry2.getValue();
                    if (trigger2 == ActionTrigger.ON_TAP) {
                        ViewUtils.fadeOut(view3, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    public void startAd() {
        // Wiring order is movie callback, then setup with the factory, resolver, both listeners
        // and the touch callback when enabled, then the event router receives the video view.
        videoView.movieCallback = this;
        videoView.setup(viewFactory, this.mediaResolver,
                this.listenerA, this.listenerB, adConfig.touchEnabled?touchCallback:null);
        eventRouter.setAd(videoView);

        AdResource img;
        // Aspect comes from the current size; before the first layout both are 0, so the portrait
        // image is chosen, while a 1920x1080 container picks the landscape one.
        if (getWidth() > getHeight()) {
            img = adConfig.landscapeImage;
        } else {
            img = adConfig.portraitImage;
        }
        if (img != null) {
            // The poster is added before the video view, so the FrameLayout draws the video above
            // it; it fills the container with center crop.
            posterImage = imageLoader.createImageView(activity, img);
            addView(posterImage, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Added at 0x0; onMeasure sets the fitted size.
        addView(videoView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        // Overlays are added last, so they sit above both poster and video.
        setupViews();
    }

    /**
     * One MATCH_PARENT params object shared by the close and replay buttons inside
     * endCardContainer.
     */
    public final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public void setupViews() {
        // Detaches and forgets the previous overlays, so each call rebuilds them with fresh views
        // instead of stacking duplicates.
        ViewUtils.removeViews(clickableViews.keySet());
        setOnClickListener(new ParentClickListener(this));
        // Overlays are added in the order action, mute, end card, controls, so later ones draw on
        // top of earlier ones.
        ActionButton actionButton = adConfig.actionButton;
        if (actionButton != null ) {
            // When createActionView returns null the button is skipped and never enters
            // clickableViews.
            View actionView = ViewUtils.createActionView(activity, imageLoader, actionButton.content);
            if (actionView != null) {
                actionView.setOnClickListener(new ActionClickListener(this));
                addPositionedView(actionView, actionButton.placement, actionButton.anchor, actionButton.trigger);
            }
        }
        MuteButton muteButton = adConfig.muteButton;
        if (muteButton != null ) {
            View muteView = ViewUtils.createActionView(activity, imageLoader, muteButton.content);
            if (muteView != null) {
                muteView.setOnClickListener(new MuteClickListener(this));
                addPositionedView(muteView, muteButton.placement, muteButton.anchor, muteButton.trigger);
            }
        }
        EndCardSpec endCard = adConfig.endCard;
        if (endCard != null) {
            closeButton = ViewUtils.createActionView(activity, imageLoader, endCard.closeContent);
            replayButton = ViewUtils.createActionView(activity, imageLoader, endCard.replayContent);
            endCardContainer = new FrameLayout(activity);
            // The matching button goes in before the container is positioned, so the end card is
            // already correct when first attached.
            updateEndCard();
            endCardContainer.setOnClickListener(new EndCardClickListener(this));
            addPositionedView(endCardContainer, endCard.placement, endCard.anchor, endCard.trigger);
        }
        ControlsSpec seekBar = adConfig.seekBar;
        if (seekBar != null ) {
            seekBarView = new PlayerControlsView(activity, playerController, layoutProvider, seekBar, new ProgressSeekListener(this));
            // The controls use their own progressStyle as placement and are always anchored bottom
            // center, whatever the spec's trigger.
            addPositionedView(seekBarView, seekBarView.progressStyle, Anchor.BOTTOM_CENTER, adConfig.seekBar.trigger);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The specs are stored before the work runs, so if the work throws it is not retried
            // until the specs change again.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                LayoutSpec layout = videoView.layout;
                LayoutSpec newLayout;
                // Width greater than height selects the landscape layout; a square size uses
                // portrait.
                if (width > height) {
                    newLayout = adConfig.landscapeLayout;
                } else {
                    newLayout = adConfig.portraitLayout;
                }
                // Reference comparison: when a spec has no landscape layout both fields hold the
                // same object, so rotating never calls setLayout.
                if (layout != newLayout) {
                    videoView.setLayout(newLayout);
                }
                // Fit the layout's aspect ratio into the measured size, centered.
                FrameLayout.LayoutParams lp;
                layout = videoView.layout;
                if (layout == null) {
                    // With no layout the video view collapses to 0x0.
                    lp = new FrameLayout.LayoutParams(0, 0);
                } else {
                    // Cross-multiplied aspect test with integers. Example: 1080x1920 with a
                    // 320x180 layout gives 194400 < 614400, so width 1080 and height 194400/320 =
                    // 607; 1920x1080 with a 180x320 layout gives 614400 >= 194400, so width
                    // 194400/320 = 607 and height 1080.
                    int wxh = width * layout.height;
                    int wxh2 = height * layout.width;
                    if (wxh < wxh2) {
                        lp = new FrameLayout.LayoutParams(width, wxh / layout.width, Gravity.CENTER);
                    } else {
                        lp = new FrameLayout.LayoutParams(wxh2 / layout.height, height, Gravity.CENTER);
                    }
                }
                videoView.setLayoutParams(lp);
                // Overlays are rebuilt because addPositionedView sizes them from the current
                // orientation and screen width.
                setupViews();
            }
        } catch (Throwable e) {
            Logger.reportException(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void updateProgress(int progress) {
        PlayerControlsView controls = seekBarView;
        if (controls != null) {
            // While the user drags, the bar is left alone so the drag isn't overwritten;
            // SeekBarListener sets and clears the seeking flag.
            if (!controls.seeking) {
                SeekBar seekBar = controls.seekBar;
                // Integer math with the multiply first: max 1000, progress 15000, durationMs 60000
                // gives 250. durationMs must be nonzero here.
                seekBar.setProgress(seekBar.getMax() * progress / controls.durationMs);
            }
            PlayerControlsView controlsView = seekBarView;
            controlsView.timeLabel.setText(controlsView.formatTime(progress));
            // Each button icon is refreshed from iconFor on its key; a null bitmap keeps the
            // current image.
            for (Pair<Object, ImageView> frame : controlsView.buttonViews) {
                Bitmap bitmap = controlsView.iconFor(frame.first);
                if (bitmap != null) {
                    ((ImageView) frame.second).setImageBitmap(bitmap);
                }
            }
        }
        // Runs on every progress tick, even without controls, so the end-card button follows
        // changes in sound state.
        updateEndCard();
    }

    /**
     * Static accessors that hand this view's fields to other classes.
     */
    public static FullScreenAdController getPlayerController(AdContainerView view) {
        return view.playerController;
    }

    public static AdConfig getAdConfig(AdContainerView view) {
        return view.adConfig;
    }

    public static Map getClickableViews(AdContainerView view) {
        return view.clickableViews;
    }

    public static PlayerControlsView getSeekBarView(AdContainerView view) {
        return view.seekBarView;
    }

    /**
     * Flattens four spec types into one set of final fields; portrait and landscape layouts and
     * images are resolved once, at construction.
     */
    static class AdConfig {
        public final OrientationMode orientation;
        public final Boolean touchEnabled;
        public final Boolean dismissable;
        public final ClickBehavior clickBehavior;
        public final OverlayStyle overlayStyle;
        public final ActionButton actionButton;
        public final MuteButton muteButton;
        public final EndCardSpec endCard;
        public final ControlsSpec seekBar;
        public final LayoutSpec portraitLayout;
        public final LayoutSpec landscapeLayout;
        public final AdResource portraitImage;
        public final AdResource landscapeImage;

        /**
         * MainPlayerLayout and AdDescriptor specs get no end card or poster, and one generated layout
         * serves both orientations.
         */
        public AdConfig(MainPlayerLayout adSpec, Ad ad) {
            orientation = adSpec.orientation;
            touchEnabled = adSpec.touchEnabled;
            dismissable = adSpec.dismissable;
            ActionKind actionKind = adSpec.actionKind;
            clickBehavior = adSpec.clickBehavior;
            overlayStyle = adSpec.overlayStyle;
            actionButton = adSpec.actionButton;
            muteButton = adSpec.muteButton;
            endCard = null;
            seekBar = adSpec.seekBar;
            portraitLayout = buildLayout(actionKind, ad);
            landscapeLayout = portraitLayout;
            portraitImage = null;
            landscapeImage = null;
        }

        /**
         * Same mapping as the MainPlayerLayout constructor, taken from an AdDescriptor.
         */
        public AdConfig(AdDescriptor adSpec, Ad ad) {
            orientation = adSpec.orientation;
            touchEnabled = adSpec.touchEnabled;
            dismissable = adSpec.dismissable;
            ActionKind actionKind = adSpec.actionKind;
            clickBehavior = adSpec.clickBehavior;
            overlayStyle = adSpec.overlayStyle;
            actionButton = adSpec.actionButton;
            muteButton = adSpec.muteButton;
            endCard = null;
            seekBar = adSpec.seekBar;
            portraitLayout = buildLayout(actionKind, ad);
            landscapeLayout = portraitLayout;
            portraitImage = null;
            landscapeImage = null;
        }

        // Builds a layout showing only the movie over the whole ad, with one hit area covering it when the action kind needs one.
        public final LayoutSpec buildLayout(ActionKind actionKind, Ad ad) {
            // The layout takes the ad's size, so onMeasure fits the ad's aspect ratio: a 640x360
            // ad gives a 640x360 layout with one movie item over all of it.
            AdSize size = ad.size;
            int width = size.width;
            int height = size.height;
            List<HitItem> hitMap = new ArrayList<>();
            // NONE and DISPLAY_ELEMENTS get no hit area; ordinal 1 maps to PAUSE_RESUME and
            // ordinal 2 to REDIRECT.
            if (actionKind != ActionKind.NONE && actionKind != ActionKind.DISPLAY_ELEMENTS) {
                HitType hitType = null;
                switch (actionKind.ordinal()) {
                    case 1:
                        hitType = HitType.PAUSE_RESUME;
                        break;
                    case 2:
                        hitType = HitType.REDIRECT;
                        break;
                }
                hitMap.add(new HitItem(hitType, 0, 0, 1, width, height, null, null));
            }
            List<LayoutItem> shapes = new ArrayList<>();
            ItemContent item;
            item = ItemContent.of(new MovieRef(null));
            shapes.add(new LayoutItem(item, 0, 0, 1, width, height, null));
            return new LayoutSpec(width, height, shapes, hitMap);
        }

        /**
         * The only constructor that carries an end card. A missing landscape layout or image falls
         * back to the portrait one.
         */
        public AdConfig(FullAdSpec adSpec) {
            orientation = adSpec.orientation;
            touchEnabled = adSpec.touchEnabled;
            dismissable = adSpec.dismissable;
            clickBehavior = adSpec.clickBehavior;
            overlayStyle = adSpec.overlayStyle;
            actionButton = adSpec.actionButton;
            muteButton = adSpec.muteButton;
            endCard = adSpec.endCard;
            seekBar = adSpec.seekBar;
            portraitLayout = adSpec.portraitLayout;
            if (adSpec.landscapeLayout != null) {
                landscapeLayout = adSpec.landscapeLayout;
            } else {
                landscapeLayout = portraitLayout;
            }
            portraitImage = adSpec.portraitImage;
            if (adSpec.landscapeImage != null) {
                landscapeImage = adSpec.landscapeImage;
            } else {
                landscapeImage = portraitImage;
            }
        }

        /**
         * Same portrait fallbacks as the FullAdSpec constructor, but without an end card.
         */
        public AdConfig(SimpleAdSpec adSpec) {
            orientation = adSpec.orientation;
            touchEnabled = adSpec.touchEnabled;
            dismissable = adSpec.dismissable;
            clickBehavior = adSpec.clickBehavior;
            overlayStyle = adSpec.overlayStyle;
            actionButton = adSpec.actionButton;
            muteButton = adSpec.muteButton;
            endCard = null;
            seekBar = adSpec.seekBar;
            portraitLayout = adSpec.portraitLayout;
            if (adSpec.landscapeLayout != null) {
                landscapeLayout = adSpec.landscapeLayout;
            } else {
                landscapeLayout = portraitLayout;
            }
            portraitImage = adSpec.portraitImage;
            if (adSpec.landscapeImage != null) {
                landscapeImage = adSpec.landscapeImage;
            } else {
                landscapeImage = portraitImage;
            }
        }
    }

    /**
     * Forwards progress straight to the video view; the seek bar is updated separately through
     * updateProgress.
     */
    @Override
    public void onProgressChanged(int current, int duration) {
        videoView.onProgressChanged(current, duration);
    }

    public void addPositionedView(View view, Placement placement, Anchor anchor, ActionTrigger actionTrigger) {
        // Placement is resolved against the device's current orientation and screen width, then
        // the anchor sets the gravity.
        Orientation orientation = ((AndroidDeviceInfo) layoutProvider).getOrientation();
        int screenWidth = ((AndroidDeviceInfo) layoutProvider).getScreenWidth();
        ((AndroidDeviceInfo) layoutProvider).getScreenHeight();
        FrameLayout.LayoutParams layoutParams = ViewUtils.createLayoutParams(orientation, placement, screenWidth);
        ViewUtils.applyGravity(layoutParams, anchor);
        addViewWithTrigger(view, layoutParams, actionTrigger);
    }

    public void addViewWithTrigger(View view, FrameLayout.LayoutParams layoutParams, ActionTrigger actionTrigger) {
        // Every view is recorded, even ones never attached, so setupViews and clearClickableViews
        // can remove them all and onPlayStateChanged can show them later.
        clickableViews.put(view, actionTrigger);
        view.setLayoutParams(layoutParams);
        // Trigger ordinal 0 attaches at once. Ordinal 1 attaches only when the overlay style
        // exists and is enabled, then fades out over fadeDuration when one is set. Other triggers
        // are only recorded, leaving the view detached until onPlayStateChanged shows it.
        switch (actionTrigger.ordinal()) {
            case 0:
                addView(view);
                break;
            case 1:
                OverlayStyle overlayStyle = this.adConfig.overlayStyle;
                if (overlayStyle != null && overlayStyle.enabled) {
                    addView(view);
                    Integer num = this.adConfig.overlayStyle.fadeDuration;
                    if (num != null) {
                        ViewUtils.fadeOut(view, num.intValue());
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public void onLayoutChanged(int width, int height) {
        // The sizes are ignored; overlays are rebuilt from the current device info.
        setupViews();
    }

    public void clearVideoView() {
        // Empties the video view's children; the video view itself stays attached.
        videoView.removeAllViews();
    }

    /**
     * Detaches the overlays and empties the map.
     */
    public void clearClickableViews() {
        ViewUtils.removeViews(clickableViews.keySet());
    }

    /**
     * Does nothing unless setupViews built an end card. With sound enabled it shows the close
     * button; otherwise it shows the replay button.
     */
    public final void updateEndCard() {
        // Called from setupViews and from every updateProgress. The getParent check keeps a button
        // from being added twice, which Android rejects for a view that already has a parent.
        if (endCardContainer != null && adConfig.endCard != null) {
            if (playerController.isSoundEnabled()) {
                ViewUtils.removeFromParent(replayButton);
                if (closeButton != null && closeButton.getParent() == null) {
                    endCardContainer.addView(closeButton, fullScreenParams);
                }
            } else {
                ViewUtils.removeFromParent(closeButton);
                if (replayButton != null && replayButton.getParent() == null) {
                    endCardContainer.addView(replayButton, fullScreenParams);
                }
            }
        }
    }
}
