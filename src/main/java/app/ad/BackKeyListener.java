/*
 * Handles keys on the dialog. For the back key it dismisses the dialog and reports the player's
 * position to the owning controller's onClose, returning true to consume the key. Other keys, and
 * any failure (reported through Logger), return false so the system handles the key.
 */
package app.ad;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class BackKeyListener implements DialogInterface.OnKeyListener {
    public final DialogView dialogHolder;

    public BackKeyListener(DialogView dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public boolean onKey(DialogInterface dialog_, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                dialog_.dismiss();
                dialogHolder.owner.onClose(dialogHolder.listener.player.getPosition());
                return true;
            } catch (Throwable ex) {
                Logger.reportException(ex);
                return false;
            }
        } else {
            return false;
        }
    }
}
