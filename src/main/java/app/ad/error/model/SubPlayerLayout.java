package app.ad.error.model;

import app.ad.core.config.ControlsSpec;

import java.util.List;

/**
 * The sub-player shown after the movie: a header image and a column of buttons over the player.
 * enabled is the value its mute button passes to setMuted.
 */
public class SubPlayerLayout extends AdDescriptor {
    public final AdResource header;
    public final List<ButtonAction> items;
    public final Boolean enabled;

    public SubPlayerLayout(OrientationMode orientation, Boolean touchEnabled, Boolean dismissable, ActionKind actionKind,
                    ClickBehavior clickBehavior, OverlayStyle overlayStyle, ActionButton actionButton,
                    MuteButton muteButton, ControlsSpec seekBar, AdResource header, List<ButtonAction> items,
                    Boolean enabled) {
        super(orientation, touchEnabled, dismissable, actionKind, clickBehavior, overlayStyle, actionButton, muteButton,
                seekBar);
        this.header = header;
        this.items = items;
        this.enabled = enabled;
    }
}
