/*
 * Set the registry maps the buffer event to: buffer start, seek, video, buffer end and error.
 * Seek, video and error are registry keys with sets of their own.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class BufferEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public BufferEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.BufferStartEvent.class);
        this.add(PlayerEvents.SeekEvent.class);
        this.add(PlayerEvents.VideoEvent.class);
        this.add(PlayerEvents.BufferEndEvent.class);
        this.add(PlayerEvents.ErrorEvent.class);
    }
}
