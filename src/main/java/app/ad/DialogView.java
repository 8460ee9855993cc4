/*
 * Presents a slot's dialog content as an AlertDialog for a LegacyAdController through the
 * AdViewport interface. hide() builds the dialog and show() only displays one already built, so
 * show does nothing until hide has run. The button and back-key listeners receive this object and
 * reach the controller and the player's position through its fields. getContainer has no view to
 * return and clear does nothing.
 */
package app.ad;

import app.ad.error.model.Ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DialogView implements AdViewport {
    public final LegacyAdController owner;
    public final Context context;
    public final VideoPlayerView listener;
    public final Ad.SlotInfo.DialogContent content;
    /**
     * Null until hide() builds it; each hide() call replaces it with a new dialog.
     */
    public Dialog dialog;

    public DialogView(Context context, VideoPlayerView playerView, LegacyAdController controller, Ad.SlotInfo.DialogContent content) {
        this.context = context;
        this.listener = playerView;
        this.owner = controller;
        this.content = content;
    }

    @Override
    public FrameLayout getContainer() {
        return null;
    }

    @Override
    public void show() {
        if (dialog == null) return;
        dialog.show();
    }

    @Override
    public void hide() {
        // builds the dialog with the install and cancel buttons.
        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(content.title);
        final TextView textView = new TextView(context);
        textView.setText(content.message);
        builder.setView(textView);
        // Button labels fall back to built-in text when the content leaves them null.
        final String positive = content.positiveText == null ? "Install" : content.positiveText;
        builder.setPositiveButton(positive, new DialogClickListener(this));
        final String negative = content.negativeText == null ? "Cancell" : content.negativeText;
        builder.setNegativeButton(negative, new NegativeClickListener(this));
        builder.setOnKeyListener(new BackKeyListener(this));
        dialog = builder.create();
        // Touches outside don't cancel the dialog, so it ends only through its buttons or the back
        // key, whose listeners report the close.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void clear() {

    }
}
