/*
 * Fetches an ad response for one request over HTTP and passes the outcome to a callback that must
 * be an AdCheckResultHandler. Every failure is mapped to one AdErrorCode and sent to that
 * handler's errorListener, and only a parsed response reaches onResponse.
 */
package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.AdRequest;
import app.ad.error.net.HttpResponse;
import app.ad.error.parse.AdParseException;
import app.ad.error.response.AdResponse;
import app.ad.error.response.AdResponseCallback;

import java.util.List;

import org.json.JSONException;

public class FetchTask extends SafeTask {
    public final EventTracker handler;
    public final AdRequest request;
    public final List items;
    public final AdResponseCallback callback;

    public FetchTask(EventTracker adRequestHandler, AdRequest adRequest,
            List list, AdResponseCallback responseCallback) {
        handler = adRequestHandler;
        request = adRequest;
        items = list;
        callback = responseCallback;
    }

    /**
     * Checks run in this order: transport failure, 403, any 5xx, any other 4xx, missing body,
     * empty body, then parsing. For example, 404 divided by 100 gives 4 and maps to
     * NETWORK_CLIENT_ERROR, while 403 is caught earlier as BAD_APP_ID.
     */
    @Override
    public void execute() {
        // The flag is set before any network call, so it holds even when the fetch fails.
        request.requested = true;

        AdUrlBuilder urlBuilder = EventTracker.getConfig(handler);
        String url = urlBuilder.buildFetchUrl(request, items);

        HttpResponse response = EventTracker.getHttpClient(handler).fetch(url);

        if (!response.success) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NETWORK_CONNECTION_ERROR);
            return;
        }

        int status = response.statusCode;

        if (status == 403) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.BAD_APP_ID);
            return;
        }

        int statusClass = status / 100;
        if (statusClass == 5) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NETWORK_SERVER_ERROR);
            return;
        }

        if (statusClass == 4) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NETWORK_CLIENT_ERROR);
            return;
        }

        String body = response.text;
        if (body == null) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NETWORK_RESPONSE_ERROR);
            return;
        }

        // An empty body with a non-error status means there is no ad to serve.
        if (body.isEmpty()) {
            ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NO_FILL);
            return;
        }

        AdErrorCode errorCode;
        try {
            AdResponse adResponse = EventTracker.getParser(handler).parse(body);
            callback.onResponse(adResponse);
            return;
        } catch (JSONException e) {
        } catch (AdParseException e2) {
            // A parse exception carries its own error code. Malformed JSON instead falls through
            // to NETWORK_RESPONSE_ERROR below.
            errorCode = e2.errorCode;
            ((AdCheckResultHandler) callback).errorListener.onError(errorCode);
            return;
        }

        ((AdCheckResultHandler) callback).errorListener.onError(AdErrorCode.NETWORK_RESPONSE_ERROR);
        return;
    }
}
