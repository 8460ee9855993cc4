package app.ad.error.beacon.timing;

import app.ad.error.model.beacon.BeaconTrigger;

/** Told once when the play time or viewable time of a show reaches its trigger. */
public interface TimeEventListener {
    void onTimeEvent(long currentTimeMs, BeaconTrigger trigger);
}
