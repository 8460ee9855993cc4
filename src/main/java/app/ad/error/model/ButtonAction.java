package app.ad.error.model;

import app.ad.error.data.ActionSpec;

/**
 * A button of a sub-player layout: what it shows, its size and what a tap does.
 */
public class ButtonAction {
    public final ActionSpec resource;
    public final Placement position;
    public final Type type;

    /** Ordinal 0 plays, 1 sets the sound, 2 replays. */
    public enum Type {
        PLAY,
        MUTE,
        REPLAY
    }

    public ButtonAction(ActionSpec resource, Placement position, Type type) {
        this.resource = resource;
        this.position = position;
        this.type = type;
    }
}
