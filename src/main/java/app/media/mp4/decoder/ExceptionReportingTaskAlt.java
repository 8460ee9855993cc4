package app.media.mp4.decoder;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;

public class ExceptionReportingTaskAlt implements Runnable {

    public final Mp4Extractor player;
    public final Consumer callback;

    public ExceptionReportingTaskAlt(Mp4Extractor player, Consumer callback) {
        this.player = player;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            this.callback.accept(Mp4Extractor.getState(this.player));
        } catch (Throwable throwable) {
            Mp4Extractor.markTrackError(this.player, Mp4Extractor.getState(this.player), new ErrorInfo(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_UNCAUGHT_EXCEPTION, null, throwable));
        }
    }
}
