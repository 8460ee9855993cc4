/*
 * Tracker action that sets the player volume on LegacyAdController's tracker to the value given at
 * construction. Failures handed to onError are reported through Logger rather than rethrown.
 */
package app.ad;

import app.moat.wrapper.MoatBridge;
import app.moat.wrapper.MoatException;

public class ResultCallbackTask implements MoatBridge.MoatAction {

    public final LegacyAdController owner;
    public final Double value;

    public ResultCallbackTask(LegacyAdController controller, Double volume) {
        this.owner = controller;
        this.value = volume;
    }

    @Override
    public void run() throws MoatException {
        LegacyAdController.getMoatTracker(owner).setPlayerVolume(value);
    }

    @Override
    public void onError(Throwable ex) {
        Logger.reportException(ex);
    }
}
