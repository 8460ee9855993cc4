package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.image.LoadEvent;

/**
 * Sets the error code on a load event, then removes matching entries from the store.
 */
public class EventDispatcher {
    public final ItemStore eventSink;

    public EventDispatcher(ItemStore sink) {
        eventSink = sink;
    }

    public void dispatch(LoadEvent event, AdErrorCode error) {
        event.setErrorCode(error);
        eventSink.removeMatching(event);
    }
}
