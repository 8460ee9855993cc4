/*
 * Cancel button handler that tells the owning LegacyAdController the ad closed at the player's
 * current position. Any exception is reported through Logger instead of thrown. AlertDialog
 * dismisses itself after a button click.
 */
package app.ad;

import android.content.DialogInterface;

public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final DialogView dialogHolder;

    public NegativeClickListener(DialogView dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialogHolder.owner.onClose(dialogHolder.listener.player.getPosition());
        } catch (Throwable ex) {
            Logger.reportException(ex);
        }
    }
}
