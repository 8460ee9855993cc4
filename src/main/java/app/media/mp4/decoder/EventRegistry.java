/*
 * Maps thirteen parent event classes to the set of event classes filed under each one. Each set is
 * built once in the constructor from its own per-event set class.
 */
package app.media.mp4.decoder;

import java.util.HashMap;
import java.util.Set;

public final class EventRegistry extends HashMap<Class<? extends PlayerEvents.Event>, Set<Class<? extends PlayerEvents.Event>>> {
    public EventRegistry() {
        super();
        // Several sets name other keys, so entries chain: buffer lists seek, seek lists network,
        // network lists track, track lists render, render lists audio, and audio lists subtitle
        // and metadata.
        this.put(PlayerEvents.BufferEvent.class, new BufferEventClasses(this));
        this.put(PlayerEvents.SeekEvent.class, new SeekEventClasses(this));
        this.put(PlayerEvents.ErrorEvent.class, new ErrorEventClasses(this));
        this.put(PlayerEvents.StallEvent.class, new StallEventClasses(this));
        this.put(PlayerEvents.NetworkEvent.class, new NetworkEventClasses(this));
        this.put(PlayerEvents.TrackEvent.class, new TrackEventClasses(this));
        this.put(PlayerEvents.LoadEvent.class, new LoadEventClasses(this));
        this.put(PlayerEvents.PrepareEvent.class, new PrepareEventClasses(this));
        this.put(PlayerEvents.RenderEvent.class, new RenderEventClasses(this));
        this.put(PlayerEvents.AudioEvent.class, new AudioEventClasses(this));
        this.put(PlayerEvents.SubtitleEvent.class, new SubtitleEventClasses(this));
        this.put(PlayerEvents.MetadataEvent.class, new MetadataEventClasses(this));
        this.put(PlayerEvents.VideoEvent.class, new VideoEventClasses(this));
    }
}
