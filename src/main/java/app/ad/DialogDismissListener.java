/*
 * Closes the full-screen controller whenever its dialog is dismissed; any throwable from close is
 * reported through Logger so the dismiss callback itself never throws.
 */
package app.ad;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final FullScreenAdController owner;

    public DialogDismissListener(FullScreenAdController controller) {
        this.owner = controller;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            this.owner.close();
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
