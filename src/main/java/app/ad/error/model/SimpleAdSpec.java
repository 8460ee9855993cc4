/*
 * Immutable holder of a full-screen player's settings: orientation, tap handling, overlay
 * controls, and one custom layout and one poster image per orientation. It has no end card, and
 * MainPlayerResource extends it without adding anything.
 */
package app.ad.error.model;

import app.ad.core.config.ControlsSpec;
import app.ad.spec.layout.LayoutSpec;

/**
 * A full-screen player with its own custom layouts and poster images per orientation; the
 * landscape ones default to the portrait ones.
 */
public class SimpleAdSpec {
    public final OrientationMode orientation;
    /**
     * Boxed like dismissable, so null is a distinct state from false, and unboxing a null throws
     * NullPointerException.
     */
    public final Boolean touchEnabled;
    public final Boolean dismissable;
    public final ClickBehavior clickBehavior;
    public final OverlayStyle overlayStyle;
    public final ActionButton actionButton;
    public final MuteButton muteButton;
    public final ControlsSpec seekBar;
    public final LayoutSpec portraitLayout;
    public final LayoutSpec landscapeLayout;
    public final AdResource portraitImage;
    public final AdResource landscapeImage;

    /**
     * Each argument is kept as given with no null check; the portrait and landscape parameters
     * share a type and sit side by side, so swapping a pair still compiles.
     */
    public SimpleAdSpec(OrientationMode orientation, Boolean touchEnabled, Boolean dismissable,
                        ClickBehavior clickBehavior, OverlayStyle overlayStyle, ActionButton actionButton,
                        MuteButton muteButton, ControlsSpec seekBar, LayoutSpec portraitLayout,
                        LayoutSpec landscapeLayout, AdResource portraitImage, AdResource landscapeImage) {
        this.orientation = orientation;
        this.touchEnabled = touchEnabled;
        this.dismissable = dismissable;
        this.clickBehavior = clickBehavior;
        this.overlayStyle = overlayStyle;
        this.actionButton = actionButton;
        this.muteButton = muteButton;
        this.seekBar = seekBar;
        this.portraitLayout = portraitLayout;
        this.landscapeLayout = landscapeLayout;
        this.portraitImage = portraitImage;
        this.landscapeImage = landscapeImage;
    }
}
