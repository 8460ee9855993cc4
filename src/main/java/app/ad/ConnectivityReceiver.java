/*
 * Reloads every ad through AdInitializer when a broadcast arrives and the device reports a
 * connected network; the intent itself is ignored. Any exception, including a failed cast of
 * deviceInfo, is reported through Logger and not rethrown.
 */
package app.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

    public final AdInitializer owner;

    public ConnectivityReceiver(AdInitializer factory) {
        this.owner = factory;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Check network availability instead of intent
            if (((AndroidDeviceInfo) owner.deviceInfo).isNetworkConnected(context)) {
                AdInitializer.reloadAll(owner);
            }
        } catch (Throwable ex) {
            Logger.reportException(ex);
        }
    }
}
