package app.ad.error.model;

import app.ad.core.config.TimeoutSpec;
import app.ad.error.model.beacon.BeaconEntry;
import app.ad.error.model.beacon.BeaconTrigger;
import app.ad.error.model.beacon.TrackedBeacon;
import app.ad.error.model.html.HtmlContent;
import app.ad.spec.AdSize;
import app.ad.spec.layout.LayoutSpec;

import com.adkit.sdk.core.model.AudioSettingOverride;
import com.adkit.sdk.core.model.VideoSettingOverride;
import com.five_corp.ad.CreativeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ad as the server describes it, built by the parser from one ad JSON object whose text is kept
 * in rawResponse (it is stored and parsed again on the next start). Immutable.
 */
public class Ad {
    public final AdItem item;
    /** item.asString(); also names the stored response file. */
    public final String id;
    /** Prefix of the instance ids given to the ad's WebView bridge. */
    public final String idPrefix;
    public final String rawResponse;

    public final CreativeType creativeType;
    /** The main creative file: the movie or the image. */
    public final AdResource resource;
    /** Every file the ad needs, the main one included. */
    public final List<AdResource> resources;
    public final AdSize size;
    /** Movie length in ms. */
    public final Integer durationMs;
    public final PlayerType playerType;
    /** Set only for a partially cached movie. */
    public final Config config;
    /** Null means the default prefill window. */
    public final TimeoutSpec timeout;
    public final double minViewableRatio;

    /** End of validity in epoch ms. */
    public final long expireTime;
    /** Null, an installed package name, or a JSON condition {"op":"a|o|n","v":[...]}. */
    public final Object requiredPackage;
    public final List<Slot> slots;
    public final List<SizeInfo> sizes;

    public final List<TrackedBeacon> trackingBeacons;
    public final ImpressionBeacon impressionBeacon;
    public final ImpressionBeacon viewableImpressionBeacon;
    public final List<TimeBeacon> timeBeacons;
    public final FormatInfo formatInfo;

    public final ClearPolicy clearPolicy;
    public final ReleasePolicy releasePolicy;
    public final RedirectType redirectType;
    public final String appUrl;

    public Ad(AdItem item, String rawResponse, CreativeType creativeType, AdResource resource, List<AdResource> resources,
              AdSize size, Integer durationMs, PlayerType playerType, Config config, TimeoutSpec timeout,
              double minViewableRatio, long expireTime, Object requiredPackage, List<Slot> slots, List<SizeInfo> sizes,
              List<TrackedBeacon> trackingBeacons, ImpressionBeacon impressionBeacon,
              ImpressionBeacon viewableImpressionBeacon, List<TimeBeacon> timeBeacons, FormatInfo formatInfo,
              ClearPolicy clearPolicy, ReleasePolicy releasePolicy, RedirectType redirectType, String appUrl) {
        this.item = item;
        this.id = item.asString();
        this.idPrefix = this.id + "-";
        this.rawResponse = rawResponse;
        this.creativeType = creativeType;
        this.resource = resource;
        this.resources = resources;
        this.size = size;
        this.durationMs = durationMs;
        this.playerType = playerType;
        this.config = config;
        this.timeout = timeout;
        this.minViewableRatio = minViewableRatio;
        this.expireTime = expireTime;
        this.requiredPackage = requiredPackage;
        this.slots = slots;
        this.sizes = sizes;
        this.trackingBeacons = trackingBeacons;
        this.impressionBeacon = impressionBeacon;
        this.viewableImpressionBeacon = viewableImpressionBeacon;
        this.timeBeacons = timeBeacons;
        this.formatInfo = formatInfo;
        this.clearPolicy = clearPolicy;
        this.releasePolicy = releasePolicy;
        this.redirectType = redirectType;
        this.appUrl = appUrl;
    }

    /**
     * A partial cache player preloads only the first config.maxBytes bytes of the movie.
     */
    public boolean isLimited() {
        return playerType == PlayerType.PARTIAL_CACHE_PLAYER && config != null;
    }

    /**
     * The play-time triggers, in the order the ad lists them.
     */
    public List<BeaconTrigger> getPlayTimeTriggers() {
        List<BeaconTrigger> triggers = new ArrayList<>();
        for (TimeBeacon beacon : timeBeacons) {
            triggers.add(beacon.trigger);
        }
        return triggers;
    }

    /**
     * The SDK beacon sent when the trigger fires, or null when there is none.
     */
    public BeaconEntry findBeaconEntry(BeaconTrigger trigger) {
        for (TimeBeacon beacon : timeBeacons) {
            if (beacon.trigger == trigger) {
                return beacon.entry;
            }
        }
        return null;
    }

    /**
     * The tracking urls fired when the trigger fires; empty when there are none.
     */
    public Iterable<TrackedBeacon> findTrackedBeacons(BeaconTrigger trigger) {
        for (TimeBeacon beacon : timeBeacons) {
            if (beacon.trigger == trigger) {
                return beacon.trackedBeacons;
            }
        }
        return Collections.emptyList();
    }

    /**
     * The settings of the slot with the given id, or null.
     */
    public static Slot findSlot(Ad ad, String slotId) {
        for (Slot slot : ad.slots) {
            if (slot.slotId.equals(slotId)) {
                return slot;
            }
        }
        return null;
    }

    public enum SoundSetting {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }

    public static class Config {
        public final int maxBytes;

        public Config(int maxBytes) {
            this.maxBytes = maxBytes;
        }
    }

    /**
     * A slot the ad is sized for. The slot id is interned, so ids compare with ==.
     */
    public static class SizeInfo {
        public final String slotId;

        public SizeInfo(String slotId) {
            this.slotId = slotId.intern();
        }
    }

    public static class ImpressionBeacon {
        public final BeaconTrigger trigger;

        public ImpressionBeacon(BeaconTrigger trigger) {
            this.trigger = trigger;
        }
    }

    /**
     * A play-time trigger with the SDK beacon (may be null) and the tracking urls it fires.
     */
    public static class TimeBeacon {
        public final BeaconTrigger trigger;
        public final BeaconEntry entry;
        public final List<TrackedBeacon> trackedBeacons;

        public TimeBeacon(BeaconTrigger trigger, BeaconEntry entry, List<TrackedBeacon> trackedBeacons) {
            this.trigger = trigger;
            this.entry = entry;
            this.trackedBeacons = trackedBeacons;
        }
    }

    /**
     * The viewability tracker setting. A non-null data means the ad needs the tracker.
     */
    public static class FormatInfo {
        public final Object data;
        public final TrackerConfig tracker;

        public FormatInfo(Object data, TrackerConfig tracker) {
            this.data = data;
            this.tracker = tracker;
        }
    }

    public static class TrackerConfig {
        public final ImpressionTrigger trigger;
        public final String url;
        public final List<Macro> macros;

        public TrackerConfig(ImpressionTrigger trigger, String url, List<Macro> macros) {
            this.trigger = trigger;
            this.url = url;
            this.macros = macros;
        }
    }

    public enum ImpressionTrigger {
        OnLoad,
        Impression
    }

    public static class Macro {
        public final String key;
        public final String value;

        public Macro(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The full-screen creative of a slot.
     */
    public static class Spec {
        public final String backgroundColor;
        public final Sound sound;
        public final MainPlayer mainPlayer;
        public final SubPlayer subPlayer;
        public final VideoSet video;
        public final ImageSet image;
        public final LayoutState layoutState;

        public Spec(String backgroundColor, Sound sound, MainPlayer mainPlayer, SubPlayer subPlayer, VideoSet video,
                    ImageSet image, LayoutState layoutState) {
            this.backgroundColor = backgroundColor;
            this.sound = sound;
            this.mainPlayer = mainPlayer;
            this.subPlayer = subPlayer;
            this.video = video;
            this.image = image;
            this.layoutState = layoutState;
        }

        /** Sound on leaving full screen: ordinal 1 on, 2 off, 3 as it was. */
        public enum SoundMode {
            UNCHANGED,
            ON,
            OFF,
            RESTORE
        }

        public static class Sound {
            public final SoundMode mode;

            public Sound(SoundMode mode) {
                this.mode = mode;
            }
        }

        public enum MainPlayerType {
            LAYOUT,
            RESOURCE
        }

        public static class MainPlayer {
            public final MainPlayerType type;
            public final MainPlayerLayout layout;
            public final MainPlayerResource resource;

            public MainPlayer(MainPlayerType type, MainPlayerLayout layout, MainPlayerResource resource) {
                this.type = type;
                this.layout = layout;
                this.resource = resource;
            }
        }

        /** What follows the main movie: ordinal 1 closes, 2 replays the main player. */
        public enum SubPlayerType {
            LAYOUT,
            CLOSE,
            BACK_TO_MAIN,
            RESOURCE
        }

        public static class SubPlayer {
            public final SubPlayerType type;
            public final SubPlayerLayout layout;
            public final SubPlayerResource resource;

            public SubPlayer(SubPlayerType type, SubPlayerLayout layout, SubPlayerResource resource) {
                this.type = type;
                this.layout = layout;
                this.resource = resource;
            }
        }

        public static class VideoSet {
            public final VideoInfo main;

            public VideoSet(VideoInfo main) {
                this.main = main;
            }
        }

        public static class ImageSet {
            public final ImageInfo main;

            public ImageSet(ImageInfo main) {
                this.main = main;
            }
        }
    }

    /**
     * Per-slot display settings of the inline formats: one part per format, the end card and the
     * overlay layout.
     */
    public static class AdUnit {
        public final Image image;
        public final Video video;
        public final Html html;
        public final Text text;
        public final Button button;
        public final Icon icon;
        public final Image multiImage;
        public final Video movie;
        /** What follows the movie: a replay mode and an end card. */
        public final EndCardConfig endCardConfig;
        public final Layout layout;

        public AdUnit(Image image, Video video, Html html, Text text, Button button, Icon icon, Image multiImage,
                      Video movie, EndCardConfig endCardConfig, Layout layout) {
            this.image = image;
            this.video = video;
            this.html = html;
            this.text = text;
            this.button = button;
            this.icon = icon;
            this.multiImage = multiImage;
            this.movie = movie;
            this.endCardConfig = endCardConfig;
            this.layout = layout;
        }

        /**
         * Where the corner views of a format go, and an action fired at a play time.
         */
        public static class Part {
            public final Rect rect;
            public final Tracker tracker;

            public Part(Rect rect, Tracker tracker) {
                this.rect = rect;
                this.tracker = tracker;
            }
        }

        public static class Image extends Part {
            public Image(Rect rect, Tracker tracker) {
                super(rect, tracker);
            }
        }

        public static class Video extends Part {
            /** The movie region in a landscape or square source. */
            public final Region sourceSize;

            public Video(Rect rect, Tracker tracker, Region sourceSize) {
                super(rect, tracker);
                this.sourceSize = sourceSize;
            }
        }

        public static class Html extends Part {
            public Html(Rect rect, Tracker tracker) {
                super(rect, tracker);
            }
        }

        public static class Text extends Part {
            public Text(Rect rect, Tracker tracker) {
                super(rect, tracker);
            }
        }

        public static class Button extends Part {
            public Button(Rect rect, Tracker tracker) {
                super(rect, tracker);
            }
        }

        public static class Icon extends Part {
            public Icon(Rect rect, Tracker tracker) {
                super(rect, tracker);
            }
        }

        public static class Rect extends SlotInfo.Placement {
            public Rect(SlotInfo.Trigger topLeftRule, SlotInfo.Trigger topRightRule, SlotInfo.Trigger bottomRightRule,
                        double topLeftRatio, double topRightRatio, double bottomRightRatio) {
                super(topLeftRule, topRightRule, bottomRightRule, topLeftRatio, topRightRatio, bottomRightRatio);
            }
        }

        public static class Tracker {
            /** Play time in ms at which the action runs. */
            public final Integer time;
            public final ButtonAction action;

            public Tracker(Integer time, ButtonAction action) {
                this.time = time;
                this.action = action;
            }
        }

        /** Ordinal 1 replays, 2 clicks, 4 toggles the sound; 0 and 3 do nothing. */
        public enum ButtonAction {
            NONE,
            REPLAY,
            CLICK,
            IGNORED,
            TOGGLE_SOUND
        }

        /** After the movie: ordinal 1 replays with a replay beacon, 2 without one. */
        public enum Mode {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON
        }

        /** End card kind: ordinal 1 image, 2 HTML, 3 item. */
        public enum EndCardType {
            NONE,
            IMAGE,
            HTML,
            ITEM
        }

        public static class EndCardConfig {
            public final Mode mode;
            public final EndCardType type;
            public final SlotInfo.DialogContent image;
            public final HtmlContent html;
            public final Item item;

            public EndCardConfig(Mode mode, EndCardType type, SlotInfo.DialogContent image, HtmlContent html, Item item) {
                this.mode = mode;
                this.type = type;
                this.image = image;
                this.html = html;
                this.item = item;
            }
        }

        public static class Region {
            public final int left;
            public final int top;
            public final int width;
            public final int height;

            public Region(int left, int top, int width, int height) {
                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;
            }
        }

        /**
         * An end card of the ad's image with a clickable region, both in ad pixels.
         */
        public static class Item {
            public final Region imageRegion;
            public final Region clickRegion;

            public Item(Region imageRegion, Region clickRegion) {
                this.imageRegion = imageRegion;
                this.clickRegion = clickRegion;
            }
        }

        public static class Layout {
            public final Position imagePosition;
            public final Position timerPosition;

            public Layout(Position imagePosition, Position timerPosition) {
                this.imagePosition = imagePosition;
                this.timerPosition = timerPosition;
            }
        }

        /** Overlay position; index counts the views stacked at one corner. */
        public enum Position {
            NONE(-1),
            TOP_LEFT(0),
            TOP_RIGHT(1),
            BOTTOM_LEFT(2),
            BOTTOM_RIGHT(3),
            CENTER(4);

            public final int index;

            Position(int index) {
                this.index = index;
            }
        }
    }

    public static class SlotInfo extends AdUnit {
        public final String slotId;
        /** The custom layout, or null. */
        public final LayoutSpec customLayout;
        public final Settings settings;
        public final GestureSettings gesture;

        public SlotInfo(AdUnit unit, String slotId, LayoutSpec customLayout, Settings settings, GestureSettings gesture) {
            super(unit.image, unit.video, unit.html, unit.text, unit.button, unit.icon, unit.multiImage, unit.movie,
                    unit.endCardConfig, unit.layout);
            this.slotId = slotId.intern();
            this.customLayout = customLayout;
            this.settings = settings;
            this.gesture = gesture;
        }

        /** When a corner view shows. */
        public enum Trigger {
            NONE,
            ALL_TIME,
            BEFORE_VIEW_THROUGH,
            AFTER_VIEW_THROUGH
        }

        public enum Corner {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_RIGHT
        }

        /**
         * The corner views: when each shows and its size as a ratio of the frame width.
         */
        public static class Placement {
            public final Trigger topLeftRule;
            public final Trigger topRightRule;
            public final Trigger bottomRightRule;
            public final double topLeftRatio;
            public final double topRightRatio;
            public final double bottomRightRatio;

            public Placement(Trigger topLeftRule, Trigger topRightRule, Trigger bottomRightRule, double topLeftRatio,
                             double topRightRatio, double bottomRightRatio) {
                this.topLeftRule = topLeftRule;
                this.topRightRule = topRightRule;
                this.bottomRightRule = bottomRightRule;
                this.topLeftRatio = topLeftRatio;
                this.topRightRatio = topRightRatio;
                this.bottomRightRatio = bottomRightRatio;
            }
        }

        public static class DialogContent {
            public final String title;
            public final String message;
            public final String positiveText;
            public final String negativeText;

            public DialogContent(String title, String message, String positiveText, String negativeText) {
                this.title = title;
                this.message = message;
                this.positiveText = positiveText;
                this.negativeText = negativeText;
            }
        }

        /** Sound settings of the slot for video and audio: an override wins over the default. */
        public static class Settings {
            public final VideoSettings video;
            public final AudioSettings audio;

            public Settings(VideoSettings video, AudioSettings audio) {
                this.video = video;
                this.audio = audio;
            }
        }

        public static class Default {
            public final boolean value;

            public Default(boolean value) {
                this.value = value;
            }
        }

        public static class VideoSettings {
            public final VideoSettingOverride override;
            public final Default defaults;

            public VideoSettings(VideoSettingOverride override, Default defaults) {
                this.override = override;
                this.defaults = defaults;
            }
        }

        public static class AudioSettings {
            public final AudioSettingOverride override;
            public final Default defaults;

            public AudioSettings(AudioSettingOverride override, Default defaults) {
                this.override = override;
                this.defaults = defaults;
            }
        }

        public static class GestureSettings {
            public final BounceSettings bounce;

            public GestureSettings(BounceSettings bounce) {
                this.bounce = bounce;
            }
        }

        public enum BounceMode {
            NONE,
            REDIRECT
        }

        public static class BounceSettings {
            public final BounceMode mode;
            /** Play time in ms after which the bounce closes in redirect mode. */
            public final Integer closeTimeMs;

            public BounceSettings(BounceMode mode, Integer closeTimeMs) {
                this.mode = mode;
                this.closeTimeMs = closeTimeMs;
            }
        }
    }

    public static class Slot extends SlotInfo {
        /** The full-screen creative, or null. */
        public final Spec creative;

        public Slot(AdUnit unit, String slotId, LayoutSpec customLayout, Settings settings, GestureSettings gesture,
                    Spec creative) {
            super(unit, slotId, customLayout, settings, gesture);
            this.creative = creative;
        }
    }
}
