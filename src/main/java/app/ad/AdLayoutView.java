/*
 * Builds the layout of a full-screen ad container from a sub-player layout description. setupViews
 * first clears views added earlier. It then adds each optional control the ad config defines: the
 * action button, the mute button, an end card with close and replay views, and the playback
 * controls, each placed by its placement, anchor and trigger. After that it shows an optional
 * header image that fills the content container, and stacks the layout's item buttons in a centred
 * vertical column. clearVideoView undoes the video and header parts so that setupViews can rebuild
 * them.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.SubPlayerLayout;
import app.ad.error.model.ActionButton;
import app.ad.error.model.ActionTrigger;
import app.ad.error.model.Anchor;
import app.ad.error.model.ButtonAction;
import app.ad.error.model.MuteButton;
import app.ad.core.config.ControlsSpec;
import app.ad.error.model.EndCardSpec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLayoutView extends AdContainerView {

    public final Map<View, ActionTrigger> viewEntries = new HashMap<View, ActionTrigger>();
    /**
     * The header image currently attached to the content container, or null when none is shown.
     */
    public ImageView imageView = null;
    public final Activity activity2;
    public final FullScreenAdController settings;
    public final SubPlayerLayout ad;
    public final AdContentView container;
    public final DeviceInfo deviceInfo;
    public final ImageLoader renderer;

    static {
        AdLayoutView.class.toString();
    }

    public AdLayoutView(
            final Activity activity, final AdContentView container, AdContent ad, final FullScreenAdController settings,
            final SubPlayerLayout adLayout, final DeviceInfo deviceInfo, AdViewAttacher attacher,
            CustomLayoutView.OnItemTapListener onItemTap, AdHolder.TouchCallback touchCallback, final ImageLoader renderer) {
        // The superclass receives an AdConfig built from the layout and the ad's own model. This
        // class keeps its own references because setupViews uses them for the header and the
        // items.
        super(activity, container, ad, settings, new AdConfig(adLayout, ad.ad), deviceInfo, attacher, null, onItemTap, touchCallback, renderer);
        this.activity2 = activity;
        this.container = container;
        this.settings = settings;
        this.ad = adLayout;
        this.deviceInfo = deviceInfo;
        this.renderer = renderer;
    }

    public static FullScreenAdController getSettings(AdLayoutView view) {
        return view.settings;
    }

    public static SubPlayerLayout getAdLayout(AdLayoutView view) {
        return view.ad;
    }

    @Override
    public void clearVideoView() {
        // Detaching and nulling the header lets the next setupViews call create a fresh one.
        videoView.removeAllViews();
        ViewUtils.removeFromParent(imageView);
        imageView = null;
    }

    @Override
    public void setupViews() {
        // Views registered as clickable by an earlier call are removed first, so a second call
        // rebuilds the controls instead of duplicating them.
        ViewUtils.removeViews(this.clickableViews.keySet());

        setOnClickListener(new ParentClickListener(this));

        ActionButton parentButton = this.adConfig.actionButton;
        // Each optional control is added only when the config defines it and its view could be
        // created; a null view skips that control without error.
        if (parentButton != null) {
            View actionView = ViewUtils.createActionView(activity, this.imageLoader, parentButton.content);
            if (actionView != null) {
                actionView.setOnClickListener(new ActionClickListener(this));
                this.addPositionedView(actionView, parentButton.placement, parentButton.anchor, parentButton.trigger);
            }
        }

        MuteButton muteButton = this.adConfig.muteButton;
        if (muteButton != null) {
            View muteView = ViewUtils.createActionView(activity, this.imageLoader, muteButton.content);
            if (muteView != null) {
                muteView.setOnClickListener(new MuteClickListener(this));
                this.addPositionedView(muteView, muteButton.placement, muteButton.anchor, muteButton.trigger);
            }
        }

        EndCardSpec replayButtons = this.adConfig.endCard;
        if(replayButtons != null) {
            this.closeButton = ViewUtils.createActionView(activity, this.imageLoader, replayButtons.closeContent);
            this.replayButton = ViewUtils.createActionView(activity, this.imageLoader, replayButtons.replayContent);

            // The end card gets its own FrameLayout, which updateEndCard fills; it is then placed
            // like the other controls.
            this.endCardContainer = new FrameLayout(activity);
            this.updateEndCard();
            this.endCardContainer.setOnClickListener(new EndCardClickListener(this));

            this.addPositionedView(this.endCardContainer, replayButtons.placement, replayButtons.anchor, replayButtons.trigger);
        }

        ControlsSpec controls = this.adConfig.seekBar;
        if (controls != null) {
            // The controls view is wired to the player controller and reports seeks through
            // ProgressSeekListener.
            this.seekBarView = new PlayerControlsView(activity, this.playerController, this.layoutProvider, controls, new ProgressSeekListener(this));
            // Controls are pinned to the bottom centre and shown by their own trigger.
            this.addPositionedView(this.seekBarView, this.seekBarView.progressStyle, Anchor.BOTTOM_CENTER, this.adConfig.seekBar.trigger);
        }

        ViewUtils.removeViews(this.viewEntries.keySet());

        ViewUtils.removeFromParent(imageView);
        imageView = null;

        setOnClickListener(new ReloadClickListener(this));

        // The header fills the content container at match-parent size in both directions.
        if (this.ad.header != null && imageView == null) {
            this.imageView = this.renderer.createImageView(activity2, this.ad.header);

            this.container.addView(this.imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // A null item list adds nothing, and an empty one returns early after the header has been
        // placed.
        if(ad.items != null) {
            if(ad.items.size() < 1) {
                return;
            }
            // Screen metrics require the device info to be an AndroidDeviceInfo; any other
            // DeviceInfo implementation fails here with a ClassCastException.
            AndroidDeviceInfo androidDeviceInfo = (AndroidDeviceInfo) this.deviceInfo;
            Orientation orientation = androidDeviceInfo.getOrientation();
            // The full physical screen width sizes each row for the current orientation, which is
            // null when the device is neither portrait nor landscape.
            int width = androidDeviceInfo.getScreenWidth();
            androidDeviceInfo.getScreenHeight();
            LinearLayout contentLayout = new LinearLayout(activity2);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            for (ButtonAction item : this.ad.items) {
                View actionView = ViewUtils.createActionView(activity2, this.renderer, item.resource);
                if(actionView != null) {
                    FrameLayout.LayoutParams rowParams = ViewUtils.createLayoutParams(orientation, item.position,width);

                    actionView.setOnClickListener(new ButtonClickListener(this,item));

                    // Only the computed width and height are carried into the row's LinearLayout
                    // params; other FrameLayout settings are not copied.
                    contentLayout.addView(actionView,new LinearLayout.LayoutParams(rowParams.width,rowParams.height));
                }
            }
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            // The column wraps its content and sits in the middle of the container.
            ViewUtils.applyGravity(contentParams,Anchor.MIDDLE_CENTER);

            // Unlike the controls, the column uses the fixed ALWAYS trigger rather than a trigger
            // taken from the config.
            this.addViewWithTrigger(contentLayout,contentParams, ActionTrigger.ALWAYS);
        }
    }
}
