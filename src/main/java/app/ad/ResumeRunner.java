/*
 * Runnable that releases the host controller's ad through LayoutController.releaseAd.
 */
package app.ad;

public class ResumeRunner implements Runnable {
    public final LayoutController host;

    public ResumeRunner(LayoutController host) {
        this.host = host;
    }

    @Override
    public void run() {
        LayoutController.releaseAd(host);
    }
}
