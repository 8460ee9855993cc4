package app.media.mp4.decoder;

import android.media.MediaFormat;
import app.ad.Logger;

public class MediaFormatSampleReader extends SampleTableReader implements SampleSource {

    public MediaFormat format;
    public MediaFormat secondaryFormat;

    public MediaFormatSampleReader(Logger logger) {
        super(logger);
    }
}
