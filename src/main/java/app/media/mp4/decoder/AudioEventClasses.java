/*
 * Set the registry maps the audio event to, holding the subtitle and metadata event classes, both
 * of which are registry keys themselves.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class AudioEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public AudioEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.SubtitleEvent.class);
        this.add(PlayerEvents.MetadataEvent.class);
    }
}
