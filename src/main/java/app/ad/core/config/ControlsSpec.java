package app.ad.core.config;

import app.ad.error.model.ActionTrigger;

import java.util.List;

/**
 * The player's seek bar: icon size, whether the user may seek, the buttons beside it, its
 * background colour and when it shows.
 */
public class ControlsSpec {
    public final boolean large;
    public final boolean seekable;
    public final List<LeftButton> leftButtons;
    public final List<RightButton> rightButtons;
    public final String backgroundColor;
    public final ActionTrigger trigger;

    public ControlsSpec(boolean large, boolean seekable, List<LeftButton> leftButtons, List<RightButton> rightButtons,
                        String backgroundColor, ActionTrigger trigger) {
        this.large = large;
        this.seekable = seekable;
        this.leftButtons = leftButtons;
        this.rightButtons = rightButtons;
        this.backgroundColor = backgroundColor;
        this.trigger = trigger;
    }
}
