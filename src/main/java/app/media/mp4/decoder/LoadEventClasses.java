/*
 * Set the registry maps the load event to; its only member is the prepare event class.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class LoadEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public LoadEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.PrepareEvent.class);
    }
}
