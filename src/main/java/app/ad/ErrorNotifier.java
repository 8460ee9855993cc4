/*
 * Main-thread follow-up to PlayerErrorCallback: a retryable error code is first dispatched to the
 * player's loader with its data source, and the player's callbacks then always get
 * onMoviePlayerError.
 */
package app.ad;

public class ErrorNotifier implements Runnable {
    public final PlayerErrorCallback callback;

    public ErrorNotifier(PlayerErrorCallback playerErrorCallback) {
        this.callback = playerErrorCallback;
    }

    @Override
    public void run() {
        if (this.callback.error.errorCode.retryable) {
            this.callback.player.loader.dispatch(this.callback.player.dataSource, this.callback.error.errorCode);
        }
        this.callback.player.callbacks.onMoviePlayerError(this.callback.player, this.callback.error);
    }
}
