/*
 * Set the registry maps the seek event to: seek start and seek end, plus stall, network and error,
 * three classes that are registry keys with sets of their own.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class SeekEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public SeekEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.SeekStartEvent.class);
        this.add(PlayerEvents.SeekEndEvent.class);
        this.add(PlayerEvents.StallEvent.class);
        this.add(PlayerEvents.NetworkEvent.class);
        this.add(PlayerEvents.ErrorEvent.class);
    }
}
