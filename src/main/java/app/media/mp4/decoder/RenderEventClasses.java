/*
 * Set the registry maps the render event to: sixteen classes covering frames, surfaces, size,
 * rotation, scale, visibility, progress, time updates, completion, looping and render errors.
 */
package app.media.mp4.decoder;

import java.util.HashSet;

public class RenderEventClasses extends HashSet<Class<? extends PlayerEvents.Event>> {
    public RenderEventClasses(EventRegistry reference) {
        super();
        // The audio event class is also a registry key, so its own set of subtitle and metadata
        // classes sits beneath this one.
        this.add(PlayerEvents.AudioEvent.class);
        this.add(PlayerEvents.FirstFrameEvent.class);
        this.add(PlayerEvents.FrameRenderedEvent.class);
        this.add(PlayerEvents.FrameDroppedEvent.class);
        this.add(PlayerEvents.SurfaceCreatedEvent.class);
        this.add(PlayerEvents.SurfaceChangedEvent.class);
        this.add(PlayerEvents.SurfaceDestroyedEvent.class);
        this.add(PlayerEvents.SizeChangedEvent.class);
        this.add(PlayerEvents.RotationEvent.class);
        this.add(PlayerEvents.ScaleEvent.class);
        this.add(PlayerEvents.VisibilityEvent.class);
        this.add(PlayerEvents.ProgressEvent.class);
        this.add(PlayerEvents.TimeUpdateEvent.class);
        this.add(PlayerEvents.CompleteEvent.class);
        this.add(PlayerEvents.LoopEvent.class);
        this.add(PlayerEvents.RenderErrorEvent.class);
    }
}
