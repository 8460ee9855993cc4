/*
 * Posts a map of report parameters, encoded by the initializer's URL builder, to the "ander" path
 * under the endpoint's base URI. It returns nothing, so callers learn nothing of success, an error
 * response or an exception.
 */
package app.ad;

import android.net.Uri;

import java.util.Map;

/* Send the serialized report to the server */
public final class ReportSender implements Runnable {

    public final Map params;

    public ReportSender(Map data) {
        this.params = data;
    }

    @Override
    public void run() {
        final AdInitializer initializer;
        final String url;
        try {
            initializer = ServiceLocator.getInstance().adInitializer;
            final Uri.Builder builder = initializer.urlBuilder.endpoint.baseUriBuilder();
            // Uri.Builder.path replaces any path set on the base builder, so the report goes to
            // this single segment under the base scheme and authority.
            builder.path("ander");
            url = builder.toString();
        } catch (Throwable ex) {
            // failures are ignored
            return;
        }
        // The encoded parameters travel as the POST body, not in the URL.
        try {
            final String postData = initializer.urlBuilder.buildQuery(params);
            if (!initializer.httpClient.request(url, "POST", postData).success) {
                final String message = "Server returned error for report: " + postData;
            }
        } catch (Throwable ex) {
            // failures are ignored
        }
    }
}
