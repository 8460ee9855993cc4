package app.ad;

import com.adkit.sdk.core.loader.listener.LoadListener;
import com.adkit.sdk.core.model.loaded.LoadedAd;

public class LoadCallback implements LoadListener {

    public final LegacyAdController owner;

    public LoadCallback(LegacyAdController controller) { this.owner = controller; }

    /**
     * Passes each load and its time to LegacyAdController to send a play-time beacon.
     */
    @Override
    public void onLoad(long currentTime, LoadedAd loaded) {
        LegacyAdController.sendPlayTimeBeacon(owner, currentTime, loaded);
    }
}
