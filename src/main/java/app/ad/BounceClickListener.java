/*
 * Forwards a click to the bounce's controller with the player's current position, or 0 when there
 * is no player view; any throwable is reported through Logger instead of reaching the view system.
 */
package app.ad;

import android.view.View;

import com.five_corp.ad.FiveAdBounce;

public class BounceClickListener implements View.OnClickListener {

    public final FiveAdBounce bounce;

    public BounceClickListener(FiveAdBounce bounce) {
        this.bounce = bounce;
    }

    @Override
    public void onClick(View v) {
        try {
            FiveAdBounce.controllerOf(this.bounce).onClick(FiveAdBounce.playerViewOf(this.bounce) != null ? FiveAdBounce.playerViewOf(this.bounce).player.getPosition() : 0);
        } catch (Throwable e) {
            Logger.reportException(e);
        }
    }
}
