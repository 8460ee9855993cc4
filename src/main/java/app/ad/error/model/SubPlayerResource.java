/*
 * Adds no fields or methods to FullAdSpec, so its whole state is the thirteen fields set there,
 * endCard included; it only gives that spec a type of its own.
 */
package app.ad.error.model;

import app.ad.core.config.ControlsSpec;
import app.ad.spec.layout.LayoutSpec;

/**
 * The sub-player after the movie described by its own layouts, with end card buttons.
 */
public class SubPlayerResource extends FullAdSpec {
    public SubPlayerResource(OrientationMode orientation, Boolean touchEnabled, Boolean dismissable,
                             ClickBehavior clickBehavior, OverlayStyle overlayStyle, ActionButton actionButton,
                             MuteButton muteButton, ControlsSpec seekBar, LayoutSpec portraitLayout,
                             LayoutSpec landscapeLayout, AdResource portraitImage, AdResource landscapeImage,
                             EndCardSpec endCard) {
        // Forwards all thirteen arguments unchanged and in order, so endCard stays last and every
        // field behaves as in FullAdSpec.
        super(orientation, touchEnabled, dismissable, clickBehavior, overlayStyle, actionButton, muteButton, seekBar,
                portraitLayout, landscapeLayout, portraitImage, landscapeImage, endCard);
    }
}
