/*
 * Rechecks the app's foreground state every 200 ms by reposting itself; once the app is no longer
 * in the foreground, it closes the controller.
 */
package app.ad;

public class RetryPollTask extends SafeTask {
    public final FullScreenAdController controller;
    public int attempts = 0;

    public RetryPollTask(FullScreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        long count = (long) this.attempts;
        this.attempts++;
        // The counter persists across reposts: attempts 0 to 25 act, giving 26 checks or about 5
        // s, after which the task stops without closing.
        if (count <= 25) {
            if (FullScreenAdController.isAppInForeground(FullScreenAdController.getActivity(this.controller))) {
                FullScreenAdController.getHandler(this.controller).postDelayed(this, 200);
            } else {
                this.controller.close();
            }
        }
    }
}
