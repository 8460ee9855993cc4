/*
 * Set the registry maps the prepare event to: the prepared and prepare-failed event classes.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class PrepareEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public PrepareEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.PreparedEvent.class);
        this.add(PlayerEvents.PrepareFailedEvent.class);
    }
}
