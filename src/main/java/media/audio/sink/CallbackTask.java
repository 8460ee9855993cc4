package media.audio.sink;

import app.ad.MoviePlayerImpl;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;

/**
 * A simple {@link Runnable} which acts as delegate for a {@link Consumer} callback
 * and guards the {@link Consumer#accept(Object)} call against any {@link Throwable}.
 */
public class CallbackTask implements Runnable {

    /**
     * Renderer whose stream is handed to the consumer and whose host receives any failure raised
     * while it runs.
     */
    public final SampleRenderer renderer;
    /**
     * The encapsulated callback to be invoked asynchronously.
     */
    public final Consumer consumer;

    /**
     * Creates a new {@link CallbackTask} which will run the input consumer in a guarded context.
     *
     * @param consumer the client asynchronous callback to be called.
     */
    public CallbackTask(SampleRenderer renderer, Consumer consumer) {
        this.renderer = renderer;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        try {

            // Any Throwable from the consumer, errors included, is caught here and reported to the
            // renderer's host as an uncaught audio player error instead of propagating out of
            // run().
            consumer.accept( SampleRenderer.getStream(renderer) );
        } catch (Throwable throwable) {

            //  getting the client callback which will be notified of errors
            SampleRenderer.RendererHost errorReceiver = SampleRenderer.getCallback(renderer);
            //  wrapping the source error
            ErrorInfo wrapped = new ErrorInfo(
                                                    AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION,
                                                    null,
                                                    throwable
                                                 );
            //  propagate
            ((MoviePlayerImpl) errorReceiver).reportError(wrapped);
        }
    }

}
