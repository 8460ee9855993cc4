/*
 * Network callback that reloads all ads through AdInitializer each time the system reports a
 * network available, after running the base implementation.
 */
package app.ad;

import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {

    public final AdInitializer owner;

    public NetworkAvailableCallback(AdInitializer initializer) {
        this.owner = initializer;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        AdInitializer.reloadAll(owner);
    }
}
