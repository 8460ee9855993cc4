/*
 * Holds one sound preference, starting as UNSPECIFIED, and renders it as a single "soundEnabled:"
 * line that ends in a newline.
 */
package app.ad;

import app.ad.error.model.Ad;
import app.util.text.StringUtil;

public class AudioSettings {

    public Ad.SoundSetting soundEnabled;

    public AudioSettings() {
        this.soundEnabled = Ad.SoundSetting.UNSPECIFIED;
    }

    @Override
    public String toString() {
        StringBuilder sb = StringUtil.newBuilder("soundEnabled:");

        sb.append(this.soundEnabled.toString()).append("\n");

        return sb.toString();
    }
}
