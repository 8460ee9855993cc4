/*
 * Set the registry maps the metadata event to; its only member is the duration event class.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class MetadataEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public MetadataEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.DurationEvent.class);
    }
}
