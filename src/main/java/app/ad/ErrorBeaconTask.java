package app.ad;

import app.ad.error.net.HttpResponse;
import app.ad.error.ErrorInfo;
import app.ad.error.AdRequest;
import app.ad.error.AdContent;

/**
 * Sends an error report by POST. The URL is built from the request, the error info, the content,
 * the auto flag and the played time, and the body comes from the error info.
 */
public class ErrorBeaconTask extends AsyncRequestTask {
    public final EventTracker handler;
    public final AdRequest request;
    public final ErrorInfo errorInfo;
    public final AdContent content;
    public final Boolean auto;
    public final int playedMs;

    public ErrorBeaconTask(EventTracker adRequestHandler, AsyncRequestTask.RequestType requestType,
            AdRequest adRequest, ErrorInfo info, AdContent adContent, Boolean auto, int playedMs) {
        super(requestType, 0L, 0);
        handler = adRequestHandler;
        request = adRequest;
        errorInfo = info;
        content = adContent;
        this.auto = auto;
        this.playedMs = playedMs;
    }

    @Override
    public boolean doRequest() throws Exception {
        AdUrlBuilder urlBuilder = EventTracker.getConfig(handler);
        String url = urlBuilder.buildReportUrl(request, errorInfo, content, auto, playedMs);

        HttpResponse response = EventTracker.getHttpClient(handler).request(url, "POST", errorInfo.toRequestBody());

        // Only status 200 counts as success. Any other 2xx code, or a failed request, returns
        // false.
        return response.success && response.statusCode == 200;
    }


}
