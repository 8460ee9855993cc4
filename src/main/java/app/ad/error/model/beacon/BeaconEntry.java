package app.ad.error.model.beacon;

/**
 * The SDK's own beacon sent when a play-time trigger fires.
 */
public class BeaconEntry {
    public final BeaconType type;

    public BeaconEntry(BeaconType type) {
        this.type = type;
    }
}
