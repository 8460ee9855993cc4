/*
 * Declares the player's event types as empty marker classes, each extending Event directly, and
 * exposes two shared collections that group them. Because no event class extends another, a
 * handler cannot use instanceof to catch a whole group; grouping by parent works only through
 * EVENT_HIERARCHY lookups, starting from the classes in DEFAULT_EVENTS. The events carry no
 * fields, so the class alone tells a handler what happened.
 */
package app.media.mp4.decoder;

import java.util.Map;
import java.util.Set;

/**
 * Player event classes. Which events belong under which is data: DEFAULT_EVENTS holds the
 * top-level events and EVENT_HIERARCHY maps each parent event to its direct children.
 */
public final class PlayerEvents {

    /**
     * A single static instance shared by the whole process; its contents come from the
     * DefaultEventClasses constructor.
     */
    public static final Set<Class<? extends Event>> DEFAULT_EVENTS = new DefaultEventClasses();

    /**
     * Keys and values are Class objects, so a lookup needs the exact class, for example
     * BufferEvent.class; an event instance must first be turned into its class with getClass().
     */
    public static final Map<Class<? extends Event>, Set<Class<? extends Event>>> EVENT_HIERARCHY = new EventRegistry();

    /**
     * Abstract and empty, so it only serves as the common bound for the Class<? extends Event>
     * types in both collections.
     */
    public abstract static class Event {
    }

    public static class InitEvent extends Event {
    }

    public static class PlayEvent extends Event {
    }

    public static class BufferEvent extends Event {
    }

    public static class PauseEvent extends Event {
    }

    public static class ResumeEvent extends Event {
    }

    public static class StopEvent extends Event {
    }

    public static class ReleaseEvent extends Event {
    }

    public static class MuteEvent extends Event {
    }

    public static class UnmuteEvent extends Event {
    }

    public static class BufferStartEvent extends Event {
    }

    public static class BufferEndEvent extends Event {
    }

    public static class SeekEvent extends Event {
    }

    public static class SeekStartEvent extends Event {
    }

    public static class SeekEndEvent extends Event {
    }

    public static class StallEvent extends Event {
    }

    public static class StallEndEvent extends Event {
    }

    public static class NetworkEvent extends Event {
    }

    public static class ConnectEvent extends Event {
    }

    public static class DisconnectEvent extends Event {
    }

    public static class TrackEvent extends Event {
    }

    public static class TrackAddedEvent extends Event {
    }

    public static class TrackRemovedEvent extends Event {
    }

    public static class TrackSelectedEvent extends Event {
    }

    public static class TrackChangedEvent extends Event {
    }

    public static class LoadEvent extends Event {
    }

    public static class PrepareEvent extends Event {
    }

    public static class PreparedEvent extends Event {
    }

    public static class PrepareFailedEvent extends Event {
    }

    public static class RenderEvent extends Event {
    }

    public static class AudioEvent extends Event {
    }

    public static class FirstFrameEvent extends Event {
    }

    public static class FrameRenderedEvent extends Event {

        /**
         * Empty and static, so it holds no reference to any FrameRenderedEvent instance.
         */
        public static class Listener {
        }
    }

    public static class FrameDroppedEvent extends Event {
    }

    public static class SurfaceCreatedEvent extends Event {
    }

    public static class SurfaceChangedEvent extends Event {
    }

    public static class SurfaceDestroyedEvent extends Event {
    }

    public static class SizeChangedEvent extends Event {
    }

    public static class RotationEvent extends Event {
    }

    public static class ScaleEvent extends Event {
    }

    public static class VisibilityEvent extends Event {
    }

    public static class ProgressEvent extends Event {
    }

    public static class TimeUpdateEvent extends Event {
    }

    public static class CompleteEvent extends Event {
    }

    public static class LoopEvent extends Event {
    }

    public static class RenderErrorEvent extends Event {
    }

    public static class SubtitleEvent extends Event {
    }

    public static class CaptionEvent extends Event {
    }

    public static class MetadataEvent extends Event {
    }

    public static class DurationEvent extends Event {
    }

    public static class VideoEvent extends Event {
    }

    public static class VideoSizeEvent extends Event {
    }

    public static class VideoFormatEvent extends Event {
    }

    public static class ErrorEvent extends Event {
    }

    /**
     * FatalErrorEvent does not extend ErrorEvent, so whether it counts as an error event depends
     * only on the hierarchy map.
     */
    public static class FatalErrorEvent extends Event {
    }
}
