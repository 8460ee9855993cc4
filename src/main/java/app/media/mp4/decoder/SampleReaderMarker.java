/*
 * Operations of a sample reader: asynchronous preparation, a scheduled reset and error posting.
 */
package app.media.mp4.decoder;

import app.ad.error.ErrorInfo;

public interface SampleReaderMarker {
    void prepareAsync();

    void scheduleReset();

    void postError(ErrorInfo error);

    interface SampleReaderCallback {
    }
}
