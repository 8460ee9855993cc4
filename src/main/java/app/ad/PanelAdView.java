/*
 * Lays out a static ad panel. An optional image and a clickable area go into the container, at
 * positions scaled from the ad's design size. Corner control views from AdViewFactory go into the
 * overlay, according to the placement rules. Each region value is scaled by layoutSpec.padding
 * (right as displayed width, bottom as displayed height) divided by ad.size. Image clicks go to a
 * BannerClickListener and click-area taps go to a ClickTrackListener, which reads the controller
 * and player view back through the static accessors. clear detaches the views that show attached.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;
import app.ad.error.resource.ImageLoader;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.five_corp.ad.FiveAdFormat;

public class PanelAdView implements AdViewport {
    static {
        PanelAdView.class.getName();
    }

    public final Context context;
    public final AdContent adData;
    /**
     * padding.right and padding.bottom act as the displayed width and height for scaling.
     * containerSize and bounds position the corner views.
     */
    public final BounceLayout layoutSpec;
    public final VideoPlayerView theme;
    public final FrameLayout container;
    public final FrameLayout overlay;
    /**
     * Receives click-area taps and supplies the ad settings used for the placement lookup.
     */
    public final LegacyAdController adState;
    public final Ad.AdUnit.Item adUnitSpec;
    public final ImageLoader imageLoader;

    /**
     * Null until show runs. It stays null when the ad has no resource or the unit has no image
     * region.
     */
    public ImageView imageView;
    public View clickArea;
    public View topRightView;
    public View topLeftView;
    public FrameLayout bottomRightView;

    public PanelAdView(Context context, AdContent adData, BounceLayout layoutSpec, VideoPlayerView theme, FrameLayout container, FrameLayout overlay, LegacyAdController adState, Ad.AdUnit.Item adUnitSpec, ImageLoader imageLoader) {
        this.context = context;
        this.adData = adData;
        this.layoutSpec = layoutSpec;
        this.theme = theme;
        this.container = container;
        this.overlay = overlay;
        this.adState = adState;
        this.adUnitSpec = adUnitSpec;
        this.imageLoader = imageLoader;
    }

    @Override
    public void show() {
        final Ad ad = adData.ad;

        // The image is optional: it needs both an ad resource and an image region. Otherwise only
        // the click area is created.
        if (ad.resource != null && adUnitSpec.imageRegion != null) {
            imageView = imageLoader.createImageView(context, ad.resource);

            // Scales design coordinates to displayed pixels by multiplying before dividing, so
            // integer division truncates only once. For example, region width 320, padding.right
            // 720 and ad width 640 give 320*720/640 = 360. An ad width or height of zero throws
            // ArithmeticException.
            final int imageW = adUnitSpec.imageRegion.width * layoutSpec.padding.right / ad.size.width;
            final int imageH = adUnitSpec.imageRegion.height * layoutSpec.padding.bottom / ad.size.height;
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(imageW, imageH);

            final int imageLeft = (adUnitSpec.imageRegion.left * layoutSpec.padding.right / ad.size.width);
            final int imageTop = (adUnitSpec.imageRegion.top * layoutSpec.padding.bottom / ad.size.height);
            // Margins measured from the top-left corner place the view, because the params set no
            // gravity.
            imageLayoutParams.setMargins(imageLeft, imageTop, 0, 0);
            container.addView(imageView, imageLayoutParams);

            imageView.setOnClickListener(new BannerClickListener(this));
        }

        // The click area is a blank view created on every call, and clickRegion must be non-null.
        clickArea = new View(context);
        final int clickAreaW = adUnitSpec.clickRegion.width * layoutSpec.padding.right / ad.size.width;
        final int clickAreaH = adUnitSpec.clickRegion.height * layoutSpec.padding.bottom / ad.size.height;
        FrameLayout.LayoutParams clickAreaLayoutParams = new FrameLayout.LayoutParams(clickAreaW, clickAreaH);

        final int clickAreaLeft = (adUnitSpec.clickRegion.left * layoutSpec.padding.right / ad.size.width);
        final int clickAreaTop = (adUnitSpec.clickRegion.top * layoutSpec.padding.bottom / ad.size.height);
        clickAreaLayoutParams.setMargins(clickAreaLeft, clickAreaTop, 0, 0);

        container.addView(clickArea, clickAreaLayoutParams);

        clickArea.setOnClickListener(new ClickTrackListener(this));

        // May yield null. In that case only the top-right control can appear, and only for
        // interstitial formats.
        Ad.SlotInfo.Placement placement = layoutSpec.findBounds(adData.format, adState.getAdSettings());
        // All three corner views are created on each call, even when the rules below leave them
        // unattached.
        topRightView = AdViewFactory.createTopRightView(context, theme, adState);
        topLeftView = AdViewFactory.createTopLeftView(context, theme, adState);
        bottomRightView = AdViewFactory.createBottomRightView(context, adState);

        final boolean interstitial =
                adData.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                adData.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;

        // Interstitials always get the top-right control. Other formats need a placement whose
        // rule is AFTER_VIEW_THROUGH or ALL_TIME; any other rule hides the slot.
        final boolean allowTopRight = interstitial || (placement != null &&
                (placement.topRightRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                        placement.topRightRule == Ad.SlotInfo.Trigger.ALL_TIME));

        final boolean allowTopLeft = placement != null &&
                (placement.topLeftRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                        placement.topLeftRule == Ad.SlotInfo.Trigger.ALL_TIME);

        final boolean allowBottomRight = placement != null &&
                (placement.bottomRightRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                        placement.bottomRightRule == Ad.SlotInfo.Trigger.ALL_TIME);

        if (allowTopRight) {
            // The offset is a fraction of the container width. Without a placement the ratio falls
            // back to 0.09375, so a 1080-wide container gives (int)101.25 = 101.
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * (placement != null ? placement.topRightRatio : 0.09375));
            overlay.addView(topRightView,
                    AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_RIGHT, pos, 0, layoutSpec.containerSize.right, layoutSpec.containerSize.bottom));
        }

        if (allowTopLeft) {
            // placement cannot be null here, because allowTopLeft requires it.
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * placement.topLeftRatio);
            overlay.addView(topLeftView,
                    AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_LEFT, pos, 0, layoutSpec.containerSize.right, layoutSpec.containerSize.bottom));
        }

        if (allowBottomRight) {
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * placement.bottomRightRatio);
            // Unlike the top corners, this control is measured against the ad area's right and
            // bottom edges (bounds origin plus displayed size), not the container size.
            overlay.addView(bottomRightView,
                    AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.BOTTOM_RIGHT, pos, 0, layoutSpec.bounds.left + layoutSpec.padding.right, layoutSpec.bounds.top + layoutSpec.padding.bottom));
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public void clear() {
        // Removes only the views from the latest show. Each show creates fresh views, so clear
        // should run before show is called again.
        ViewUtils.removeFromParent(imageView);
        ViewUtils.removeFromParent(clickArea);
        ViewUtils.removeFromParent(topRightView);
        ViewUtils.removeFromParent(topLeftView);
        ViewUtils.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getContainer() {
        // The bottom-right control, which stays null until show has run.
        return bottomRightView;
    }

    /**
     * Static accessors that let ClickTrackListener reach the player view and the controller.
     */
    public static VideoPlayerView getTheme(PanelAdView panelAdView) {
        return panelAdView.theme;
    }

    public static LegacyAdController getAdState(PanelAdView panelAdView) {
        return panelAdView.adState;
    }
}
