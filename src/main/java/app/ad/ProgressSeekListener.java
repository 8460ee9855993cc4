/*
 * Handles seek bar changes on an ad player's controls. A drag by the user closes any sub-player,
 * stops the content view unless the host is in error, and seeks to the matching time. Every
 * change, whether from the user or not, shows the overlay controls again.
 */
package app.ad;

import android.widget.SeekBar;

public class ProgressSeekListener implements PlayerControlsView.PlayerListener {
    public final AdContainerView owner;

    public ProgressSeekListener(final AdContainerView adPlayerWrapper) {
        this.owner = adPlayerWrapper;
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser) {
            if (AdContainerView.getPlayerController(this.owner).hasSubPlayer()) {
                AdContainerView.getPlayerController(this.owner).closeAd();
            }
            if (!AdContainerView.getPlayerController(this.owner).adHost.isError()) {
                final AdContentView contentView = AdContainerView.getPlayerController(this.owner).adSession.player.get();
                // The content view may be absent, in which case only the seek happens.
                if (contentView != null) {
                    contentView.stop();
                }
            }
            final int max = seekBar.getMax();
            // Multiplies before dividing so that integer division keeps precision; e.g. a duration
            // of 30000 with progress 25 of max 100 seeks to 7500.
            AdContainerView.getPlayerController(this.owner).seekTo(AdContainerView.getPlayerController(this.owner).adHost.getDuration() * progress / max);
        }

        ViewUtils.showWithAnimation(
                AdContainerView.getClickableViews(this.owner),
                AdContainerView.getSeekBarView(this.owner),
                this.owner,
                AdContainerView.getAdConfig(this.owner).overlayStyle);
    }
}
