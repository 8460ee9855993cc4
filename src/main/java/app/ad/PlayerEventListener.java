/*
 * Fires an ad's time-based tracker action during playback. On each player event it asks the view's
 * controller for the ad settings, takes the tracker of the AdUnit part that matches the ad's
 * format, and, once the player's position has reached that tracker's time, sends the tracker's
 * action to the view's handleAction together with the current position. Nothing happens when the
 * settings, the part or its tracker is missing.
 */
package app.ad;

import app.ad.error.model.Ad.AdUnit;
import app.ad.error.model.Ad.AdUnit.Button;
import app.ad.error.model.Ad.AdUnit.Html;
import app.ad.error.model.Ad.AdUnit.Icon;
import app.ad.error.model.Ad.AdUnit.Image;
import app.ad.error.model.Ad.AdUnit.Text;
import app.ad.error.model.Ad.AdUnit.Tracker;
import app.ad.error.model.Ad.AdUnit.Video;

public class PlayerEventListener implements PlayerEvents {

    public final VideoPlayerView player;
    private static final String TAG = VideoPlayerView.TAG;

    public PlayerEventListener(VideoPlayerView view) {
        this.player = view;
    }

    @Override
    public void onPlayerEvent(AdContentView contentView) {
        AdUnit bounds = VideoPlayerView.getController(this.player).getAdSettings();
        if (bounds != null) {
            // The position is read once before the switch so the time check and the dispatched
            // action use the same value.
            int movieProgress = this.player.player.getPosition();
            Tracker tracker = null;
            // Same ordinal mapping as BounceLayout.findBounds: 0 image, 1 video, 2 html, 3 text, 4
            // button, 5 icon; any other ordinal leaves tracker null.
            switch (this.player.adData.format.ordinal()) {
                case 0:
                    Image img = bounds.image;
                    if (img != null) {
                        tracker = img.tracker;
                        break;
                    }
                    break;
                case 1:
                    Video video = bounds.video;
                    if (video != null) {
                        tracker = video.tracker;
                        break;
                    }
                    break;
                case 2:
                    Html html = bounds.html;
                    if (html != null) {
                        tracker = html.tracker;
                        break;
                    }
                    break;
                case 3:
                    Text text = bounds.text;
                    if (text != null) {
                        tracker = text.tracker;
                        break;
                    }
                    break;
                case 4:
                    Button button = bounds.button;
                    if (button != null) {
                        tracker = button.tracker;
                        break;
                    }
                    break;
                case 5:
                    Icon icon = bounds.icon;
                    if (icon != null) {
                        tracker = icon.tracker;
                        break;
                    }
                    break;
            }
            // Fires the tracker's action once playback has reached its time.
            if (tracker != null && movieProgress >= tracker.time.intValue()) {
                // Nothing here records that the action has fired, so each later event at or past
                // the tracker's time dispatches it again.
                VideoPlayerView.dispatchAction(this.player, tracker.action, movieProgress);
            }
        }
    }
}
