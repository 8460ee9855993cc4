/*
 * Runs the part of an ad click that ClickTask posts to the main handler. It opens the click
 * according to the ad's redirect type: the prepared view intent, an in-app WebView, a tracking
 * beacon only, or a deep-link intent to another app. The owning ClickTask supplies the host, ad
 * data, request and listener, and the intent and url both come from that task's click URL. After
 * whichever branch runs, the listener is told of the click, but only when one is set and the
 * owner's autoClose flag is true.
 */
package app.ad;

import app.ad.error.model.Ad;
import app.ad.error.model.RedirectType;
import app.ad.error.beacon.ShowRequest;
import app.ad.error.util.WebViewUtils;

import android.content.Intent;

public class ClickRedirectTask extends SafeTask {
   public final ClickTask owner;
   public final Intent intent;
   public final String url;

   public ClickRedirectTask(ClickTask owner, Intent intent, String url) {
      this.owner = owner;
      this.intent = intent;
      this.url = url;
   }

   @Override
   public void execute() {
      ClickTask task = this.owner;
      Ad ad = task.adData.ad;
      RedirectType redirectType = ad.redirectType;
      // REDIRECT_IN_BROWSER takes the final else. A type matching none of the branches opens
      // nothing but still reaches the click notice.
      if (redirectType != RedirectType.REDIRECT_IN_BROWSER) {
         if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
            // An in-app WebView is used only if canRedirectIn accepts the host's context.
            // Otherwise a warning is logged and the click falls back to the view intent.
            if (WebViewUtils.canRedirectIn(LayoutController.getContext(task.host))) {
               WebViewUtils.redirectIn(LayoutController.getContext(this.owner.host), this.url);
            } else {
               this.owner.host.sessionFactory.warn(LayoutController.logTag, "FIVE SDK requires Activity for redirecting in WebView. Initialize FiveAdInstance with Activity rather than Application Context.");
               LayoutController.startActivityFor(task.host, this.intent);
            }
         } else if (redirectType == RedirectType.BEACON) {
            ShowRequest request = task.adInstance;
            // The beacon branch marks the request tracked and sends it, but opens no page or app.
            request.tracked = true;
            LayoutController.sendBeaconFor(task.host, request);
         } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
            String appUrl = ad.appUrl;
            // With no app URL, no beacon is sent and the view intent is launched instead.
            if (appUrl != null) {
               ShowRequest request = task.adInstance;
               request.tracked = true;
               LayoutController.sendBeaconFor(task.host, request);

               try {
                  // The app URL is parsed as an intent: URI. A parse failure or a failed launch
                  // falls back to the view intent, and by then the beacon has already been sent.
                  Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                  LayoutController.getContext(this.owner.host).startActivity(appIntent);
               } catch (Throwable e) {
                  LayoutController.startActivityFor(this.owner.host, this.intent);
               }
            } else {
               LayoutController.startActivityFor(task.host, this.intent);
            }
         }
      } else {
         LayoutController.startActivityFor(task.host, this.intent);
      }

      AdListenerHolder holder = task.listener;
      if (holder != null && task.autoClose) {
         holder.notifyClick();
      }

   }
}
