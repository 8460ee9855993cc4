package app.ad.spec.layout;

/**
 * When a layout item shows: all of the time, play and screen parts must hold.
 */
public class ItemCondition {
    public final TimeCondition timeCondition;
    public final PlayState playState;
    public final ScreenState screenState;

    public ItemCondition(TimeCondition timeCondition, PlayState playState, ScreenState screenState) {
        this.timeCondition = timeCondition;
        this.playState = playState;
        this.screenState = screenState;
    }

    public enum TimeType {
        ALWAYS,
        AFTER_FINISH,
        BEFORE_FINISH,
        RANGE,
        FROM_UNTIL_FINISH
    }

    /**
     * RANGE shows in [startMs, endMs); FROM_UNTIL_FINISH from startMs until the movie ends.
     */
    public static class TimeCondition {
        public final TimeType type;
        public final Integer startMs;
        public final Integer endMs;

        public TimeCondition(TimeType type, Integer startMs, Integer endMs) {
            this.type = type;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    public enum PlayState {
        ANY,
        PLAYING,
        NOT_PLAYING
    }

    public enum ScreenState {
        ANY,
        NORMAL,
        FULL
    }
}
