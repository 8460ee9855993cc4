/*
 * Set the registry maps the stall event to; its only member is the stall end event class.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class StallEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public StallEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.StallEndEvent.class);
    }
}
