/*
 * Posted by VideoRenderer so that codec setup and ready notifications run on the renderer's
 * handler thread. A Throwable escaping the consumer, Errors included, is reported instead of
 * reaching the looper.
 */
package app.player.render;

import app.ad.MoviePlayerImpl;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.callback.Consumer;

/**
 * 在渲染 Handler 上执行的任务。
 * <p>
 * 将回调应用于渲染器的轨道读取器，并统一捕获执行过程中的所有异常，作为错误上报给播放器。
 * </p>
 */
public class DispatchTask implements Runnable {
    public final VideoRenderer renderer;
    public final Consumer task;

    public DispatchTask(VideoRenderer renderer, Consumer task) {
        this.renderer = renderer;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // The consumer receives the renderer's own reader field.
            task.accept(renderer.reader);
        } catch (Throwable e) {
            // The sink is cast to MoviePlayerImpl, so any other EventSink implementation would
            // throw here.
            VideoRenderer.EventSink eventSink = renderer.eventSink;
            ((MoviePlayerImpl) eventSink).onError(new ErrorInfo(
                    AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PLAYER_UNCAUGHT_EXCEPTION,
                    null, e));
        }
    }
}
