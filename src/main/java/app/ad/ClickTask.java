package app.ad;

import app.ad.error.AdContent;
import app.ad.error.beacon.ShowRequest;

import android.content.Intent;
import android.net.Uri;

/**
 * Handles an ad click. It builds the click URL from the request, then either launches it through
 * the host or posts a ClickRedirectTask.
 */
public class ClickTask extends SafeTask {
   public final LayoutController host;
   public final ShowRequest adInstance;
   public final String url;
   public final AdListenerHolder listener;
   public final AdContent adData;
   public final boolean autoClose;

   public ClickTask(LayoutController host, ShowRequest adInstance, String path, AdListenerHolder listener, AdContent adData, boolean autoClose) {
      this.host = host;
      this.adInstance = adInstance;
      this.url = path;
      this.listener = listener;
      this.adData = adData;
      this.autoClose = autoClose;
   }

   @Override
   public void execute() {
      // Reset on every click. The beacon branches of ClickRedirectTask set it back to true.
      this.adInstance.tracked = false;
      AdUrlBuilder source = LayoutController.getAdSource(this.host);
      ShowRequest request = this.adInstance;
      String clickUrl = source.buildBeaconUrl(request);
      Uri uri = Uri.parse(clickUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (LayoutController.isSkipAllowed(this.host)) {
         LayoutController.launchIntentFor(this.host, this.url, intent, this.listener);
      } else {
         // Redirect work is posted to the host's main handler rather than run here.
         ClickRedirectTask task = new ClickRedirectTask(this, intent, clickUrl);
         LayoutController.getMainHandler(this.host).post(task);
      }
   }
}
