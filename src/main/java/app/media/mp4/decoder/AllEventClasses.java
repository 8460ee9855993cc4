/*
 * Collects every event class named by the default events and the event hierarchy: each hierarchy
 * key and each class in its set. Classes named more than once appear once, since this is a set.
 */
package app.media.mp4.decoder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AllEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public AllEventClasses() {
        super();
        this.addAll(PlayerEvents.DEFAULT_EVENTS);
        for (final Map.Entry<Class<? extends PlayerEvents.Event>, Set<Class<? extends PlayerEvents.Event>>> entry : PlayerEvents.EVENT_HIERARCHY.entrySet()) {
            this.add(entry.getKey());
            this.addAll(entry.getValue());
        }
    }
}
