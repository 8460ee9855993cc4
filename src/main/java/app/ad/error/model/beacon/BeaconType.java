package app.ad.error.model.beacon;

/**
 * Kind of a beacon the SDK sends to its own server. The code is the value on the wire.
 */
public enum BeaconType {
    LOAD(1),
    IMPRESSION(2),
    VIMP(3),
    VIEW_THROUGH(4),
    PAUSE(5),
    RESUME(6),
    STALLED(7),
    RECOVERED(8),
    CLOSE(9),
    REDIRECT(10),
    REPLAY(11),
    OPEN_URL(12),
    QUESTIONNAIRE(13),
    ENTER_FULL_SCREEN(14),
    EXIT_FULL_SCREEN(15),
    SEEK(16);

    public final int code;

    BeaconType(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    public static BeaconType fromCode(int code) {
        for (BeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown beacon type " + code);
    }
}
