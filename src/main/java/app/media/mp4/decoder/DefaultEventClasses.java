/*
 * Fixed set of nine event classes: init, play, buffer, pause, resume, stop, release, mute and
 * unmute. Unlike the per-event sets, its constructor takes no registry.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public final class DefaultEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public DefaultEventClasses() {
        super();
        this.add(PlayerEvents.InitEvent.class);
        this.add(PlayerEvents.PlayEvent.class);
        this.add(PlayerEvents.BufferEvent.class);
        this.add(PlayerEvents.PauseEvent.class);
        this.add(PlayerEvents.ResumeEvent.class);
        this.add(PlayerEvents.StopEvent.class);
        this.add(PlayerEvents.ReleaseEvent.class);
        this.add(PlayerEvents.MuteEvent.class);
        this.add(PlayerEvents.UnmuteEvent.class);
    }
}
