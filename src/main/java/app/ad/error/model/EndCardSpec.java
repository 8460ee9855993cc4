/*
 * Immutable holder whose five final fields are set once by the constructor. The two button
 * contents share one placement, anchor and trigger.
 */
package app.ad.error.model;

import app.ad.error.data.ActionSpec;

/**
 * The close and replay buttons shown when the movie ends.
 */
public class EndCardSpec {
    public final ActionSpec closeContent;
    public final ActionSpec replayContent;
    public final Placement placement;
    public final Anchor anchor;
    public final ActionTrigger trigger;

    /**
     * Stores every argument as given, with no null checks.
     */
    public EndCardSpec(ActionSpec closeContent, ActionSpec replayContent, Placement placement, Anchor anchor,
                       ActionTrigger trigger) {
        this.closeContent = closeContent;
        this.replayContent = replayContent;
        this.placement = placement;
        this.anchor = anchor;
        this.trigger = trigger;
    }
}
