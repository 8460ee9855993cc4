/*
 * Delivers the start callback to the app's ad listener as a posted Runnable. Nothing is delivered
 * if the holder is marked closed, or if it has no ad interface or no listener.
 */
package app.ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class StartRunnable implements Runnable {
   public final AdListenerHolder session;

   public StartRunnable(AdListenerHolder session) {
      this.session = session;
   }

   @Override
   public void run() {
      AdListenerHolder holder = this.session;
      if (!holder.closed) {
         FiveAdInterface adInterface = holder.adInterface;
         if (adInterface != null) {
            FiveAdListener adListener = holder.adListener;
            if (adListener != null) {
               adListener.onFiveAdStart(adInterface);
            }

         }
      }
   }
}
