/*
 * Sets the error code on a cached resource first, then passes that resource to the request
 * factory's removeMatching.
 */
package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.resource.CachedResource;

public class EventDispatcher {
    public final RequestFactory eventSink;

    public EventDispatcher(RequestFactory sink) {
        eventSink = sink;
    }

    public void dispatch(CachedResource event, AdErrorCode error) {
        event.setErrorCode(error);
        eventSink.removeMatching(event);
    }
}
