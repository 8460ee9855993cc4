/*
 * Sends a dialog button press to the dialog's owner, passing the player's current position. The
 * `which` argument is ignored, and any exception is reported rather than thrown.
 */
package app.ad;

import android.content.DialogInterface;

public class DialogClickListener implements DialogInterface.OnClickListener {

    public final DialogView adHost;

    public DialogClickListener(DialogView dialog) {
        this.adHost = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            adHost.owner.onClick(adHost.listener.player.getPosition());
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }
}
