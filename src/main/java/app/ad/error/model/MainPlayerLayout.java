/*
 * Immutable holder of a full-screen player's settings without custom layouts or poster images:
 * orientation, tap handling and overlay controls, plus an action kind that the layout-based specs
 * do not carry.
 */
package app.ad.error.model;

import app.ad.core.config.ControlsSpec;

/**
 * A full-screen player built from the ad's own movie: its orientation, how taps behave and its
 * overlay controls.
 */
public class MainPlayerLayout {
    public final OrientationMode orientation;
    public final Boolean touchEnabled;
    public final Boolean dismissable;
    public final ActionKind actionKind;
    public final ClickBehavior clickBehavior;
    public final OverlayStyle overlayStyle;
    public final ActionButton actionButton;
    public final MuteButton muteButton;
    public final ControlsSpec seekBar;

    /**
     * Arguments are stored as given; actionKind sits between dismissable and clickBehavior here,
     * unlike in the layout-based constructors, so callers must keep this order.
     */
    public MainPlayerLayout(OrientationMode orientation, Boolean touchEnabled, Boolean dismissable, ActionKind actionKind,
              ClickBehavior clickBehavior, OverlayStyle overlayStyle, ActionButton actionButton, MuteButton muteButton,
              ControlsSpec seekBar) {
        this.orientation = orientation;
        this.touchEnabled = touchEnabled;
        this.dismissable = dismissable;
        this.actionKind = actionKind;
        this.clickBehavior = clickBehavior;
        this.overlayStyle = overlayStyle;
        this.actionButton = actionButton;
        this.muteButton = muteButton;
        this.seekBar = seekBar;
    }
}
