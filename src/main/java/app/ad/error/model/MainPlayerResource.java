/*
 * Adds no fields or methods to SimpleAdSpec, so its whole state is the twelve fields set there; it
 * only gives that spec a type of its own.
 */
package app.ad.error.model;

import app.ad.core.config.ControlsSpec;
import app.ad.spec.layout.LayoutSpec;

/**
 * The main full-screen player described by its own layouts.
 */
public class MainPlayerResource extends SimpleAdSpec {
    public MainPlayerResource(OrientationMode orientation, Boolean touchEnabled, Boolean dismissable,
                              ClickBehavior clickBehavior, OverlayStyle overlayStyle, ActionButton actionButton,
                              MuteButton muteButton, ControlsSpec seekBar, LayoutSpec portraitLayout,
                              LayoutSpec landscapeLayout, AdResource portraitImage, AdResource landscapeImage) {
        // Passes all twelve arguments straight through in the same order, so the parent's rules on
        // nulls and on same-typed parameter pairs apply unchanged.
        super(orientation, touchEnabled, dismissable, clickBehavior, overlayStyle, actionButton, muteButton, seekBar,
                portraitLayout, landscapeLayout, portraitImage, landscapeImage);
    }
}
