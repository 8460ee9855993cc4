/*
 * Tells the app's listener that the ad replayed, and runs as a posted task. It does nothing once
 * the holder is closed or while the ad interface or the listener is null. Each of these fields is
 * read at run time.
 */
package app.ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class ReplayNotifier implements Runnable {

    public final AdListenerHolder owner;

    public ReplayNotifier(AdListenerHolder holder) {
        owner = holder;
    }
    @Override
    public void run() {
        if (!owner.closed) {
            FiveAdInterface fiveAdInterface = owner.adInterface;
            if (fiveAdInterface != null) {
                FiveAdListener fiveAdListener = owner.adListener;
                if (fiveAdListener != null) {
                    fiveAdListener.onFiveAdReplay(fiveAdInterface);
                }
            }
        }
    }
}
