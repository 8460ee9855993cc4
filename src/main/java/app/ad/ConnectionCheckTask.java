package app.ad;

import app.ad.error.net.HttpResponse;
import app.ad.error.ErrorInfo;
import app.ad.error.AdRequest;
import app.ad.error.AdContent;

/**
 * Sends an error report by POST. The URL is built from the request, the error info, the content,
 * the flag and the count, and the body comes from the error info.
 */
public class ConnectionCheckTask extends AsyncRequestTask {
    public final EventTracker handler;
    public final AdRequest request;
    public final ErrorInfo errorInfo;
    public final AdContent content;
    public final Boolean flag;
    public final int count;

    public ConnectionCheckTask(EventTracker adRequestHandler, AsyncRequestTask.RequestType requestType,
            AdRequest adRequest, ErrorInfo info, AdContent adContent, Boolean bool, int number) {
        super(requestType, 0L, 0);
        handler = adRequestHandler;
        request = adRequest;
        errorInfo = info;
        content = adContent;
        flag = bool;
        count = number;
    }

    @Override
    public boolean doRequest() throws Exception {
        AdUrlBuilder urlBuilder = EventTracker.getConfig(handler);
        String url = urlBuilder.buildReportUrl(request, errorInfo, content, flag, count);

        HttpResponse response = EventTracker.getHttpClient(handler).request(url, "POST", errorInfo.toRequestBody());

        // Only status 200 counts as success. Any other 2xx code, or a failed request, returns
        // false.
        return response.success && response.statusCode == 200;
    }


}
