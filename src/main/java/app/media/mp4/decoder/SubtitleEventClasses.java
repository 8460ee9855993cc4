/*
 * Set the registry maps the subtitle event to; its only member is the caption event class.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class SubtitleEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public SubtitleEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.CaptionEvent.class);
    }
}
