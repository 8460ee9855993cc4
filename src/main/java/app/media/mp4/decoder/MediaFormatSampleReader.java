/*
 * Sample-table reader that also carries Android MediaFormat objects for one video track and one
 * audio track.
 */
package app.media.mp4.decoder;

import android.media.MediaFormat;
import app.ad.Logger;

public class MediaFormatSampleReader extends SampleTableReader implements SampleSource {

    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    public MediaFormatSampleReader(Logger logger) {
        super(logger);
    }
}
