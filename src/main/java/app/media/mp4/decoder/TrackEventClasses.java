/*
 * Set the registry maps the track event to: added, removed, selected and changed, plus the load
 * and render event classes, which are registry keys with their own sets.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class TrackEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public TrackEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.TrackAddedEvent.class);
        this.add(PlayerEvents.TrackRemovedEvent.class);
        this.add(PlayerEvents.TrackSelectedEvent.class);
        this.add(PlayerEvents.TrackChangedEvent.class);
        this.add(PlayerEvents.LoadEvent.class);
        this.add(PlayerEvents.RenderEvent.class);
    }
}
