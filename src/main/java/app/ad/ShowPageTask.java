/*
 * SafeTask that attaches the given content view as the LayoutController's player when executed.
 */
package app.ad;

public class ShowPageTask extends SafeTask {
    public final LayoutController owner;
    public final AdContentView page;

    public ShowPageTask(LayoutController controller, AdContentView contentView) {
        this.owner = controller;
        this.page = contentView;
    }

    @Override
    public void execute() {
        owner.attachPlayer(page);
    }
}
