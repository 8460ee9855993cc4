/*
 * Maps a tap on an item of the custom layout to an action on its LayoutController, chosen by the
 * ordinal of the item's type. The actions are: reset the player, apply the slot's sound setting in
 * full screen, enter full screen, toggle the saved sound setting, go back in or close the
 * full-screen dialog, close the ad, or open the item's link. The slot info captured at
 * construction supplies the sound defaults and overrides. currentTime is passed on where the
 * controller needs the playback position.
 */
package app.ad;

import app.ad.error.model.Ad;
import com.adkit.sdk.core.model.AudioSettingOverride;
import com.adkit.sdk.core.model.Hits;
import com.adkit.sdk.core.model.VideoSettingOverride;

public class ActionEventHandler implements CustomLayoutView.OnItemTapListener {
    public final LayoutController owner;
    public final Ad.SlotInfo action;

    public ActionEventHandler(LayoutController controller, Ad.SlotInfo slotInfo) {
        this.owner = controller;
        this.action = slotInfo;
    }

    @Override
    public void onItemClick(Hits.HitItem item, int currentTime) {
        // Branches follow the declaration order of the type's constants, so reordering that enum
        // changes which action a tap runs. Ordinal 0 and any ordinal past 7 do nothing.
        switch (item.type.ordinal()) {
            case 0:
                /* no op */
                break;
            case 1: {
                // The controller holds its player in a reference that can be empty; a cleared
                // player makes this tap a no-op.
                final AdContentView player = owner.player.get();
                if (player == null) break;
                player.reset();
                break;
            }
            case 2:
                if (LayoutController.getFullScreenDialog(owner) != null) {
                    // apply the sound setting of the slot, the override taking precedence over the default.
                    final boolean enabled;
                    // A shown main player selects video settings, else audio. An override wins, and
                    // a missing default counts as disabled.
                    if (LayoutController.getFullScreenDialog(owner).mainPlayer != null) {
                        final VideoSettingOverride override = action.settings.video.override;
                        if (override != null) {
                            enabled = override.value;
                        } else {
                            //noinspection ConstantConditions
                            enabled = action.settings.video.defaults != null ? action.settings.video.defaults.value : false;
                        }
                    } else {
                        final AudioSettingOverride override = action.settings.audio.override;
                        if (override != null) {
                            enabled = override.value;
                        } else {
                            //noinspection ConstantConditions
                            enabled = action.settings.audio.defaults != null ? action.settings.audio.defaults.value : false;
                        }
                    }
                    LayoutController.getFullScreenDialog(owner).adSession.setSoundEnabled(enabled);
                }
                break;
            case 3:
                // Entering full screen is skipped while a dialog is already open, so a second tap
                // in full screen does nothing.
                if (owner.fullScreenDialog == null) {
                    owner.enterFullScreen(currentTime);
                }
                break;
            case 4:
                // Flips the current sound flag and hands the new value to saveSoundSetting.
                owner.saveSoundSetting(!owner.soundEnabled.get());
                break;
            case 5:
                if (LayoutController.getFullScreenDialog(owner) != null) {
                    LayoutController.getFullScreenDialog(owner).onBackPressed();
                }
                break;
            case 6:
                // dismiss the full screen dialog if there is one, otherwise close.
                if (LayoutController.getFullScreenDialog(owner) != null) {
                    LayoutController.getFullScreenDialog(owner).close();
                } else {
                    // Without a full-screen dialog, the whole ad closes at currentTime.
                    owner.close(currentTime);
                }
                break;
            case 7:
                // A link item without a URL returns at once.
                if (item.url == null) return;
                owner.openUrl(item.url);
                break;
            default:
                break;
        }
    }
}
