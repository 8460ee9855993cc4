package app.ad.error.model;

import app.ad.error.data.ActionSpec;

/**
 * The sound toggle button: what it shows, its size, where it is anchored and when it shows.
 */
public class MuteButton {
    public final ActionSpec content;
    public final Placement placement;
    public final Anchor anchor;
    public final ActionTrigger trigger;

    public MuteButton(ActionSpec content, Placement placement, Anchor anchor, ActionTrigger trigger) {
        this.content = content;
        this.placement = placement;
        this.anchor = anchor;
        this.trigger = trigger;
    }
}
