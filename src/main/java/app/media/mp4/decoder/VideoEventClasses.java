/*
 * Set the registry maps the video event to, holding the video size and video format event classes.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class VideoEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public VideoEventClasses(EventRegistry reference) {
        super();
        this.add(PlayerEvents.VideoSizeEvent.class);
        this.add(PlayerEvents.VideoFormatEvent.class);
    }
}
