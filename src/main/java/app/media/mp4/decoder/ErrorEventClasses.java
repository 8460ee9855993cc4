/*
 * Set the registry maps the error event to; its only member is the fatal error event class.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class ErrorEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public ErrorEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.FatalErrorEvent.class);
    }
}
