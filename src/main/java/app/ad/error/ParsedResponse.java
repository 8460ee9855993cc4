package app.ad.error;

import app.ad.error.data.AdTag;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.response.AdResponse;
import app.ad.model.MediaConfig;

import com.adkit.sdk.core.model.ConfigCommand;

import java.util.List;
import java.util.Map;

/**
 * A parsed server response. The bulk ad response fills ads, commands, slotEntries and mediaConfig
 * ("ss" and "mcfg"); the ad-check response fills the AdResponse part. Parts not sent are null.
 */
public class ParsedResponse extends AdResponse {
    public final List<Ad> ads;
    public final List<ConfigCommand> commands;
    public final Map<String, List<AdTag>> slotEntries;
    public final MediaConfig mediaConfig;

    public ParsedResponse(Type type, Ad freshAd, AdItem cachedItem, List<Ad> ads, List<ConfigCommand> commands,
                          Map<String, List<AdTag>> slotEntries, MediaConfig mediaConfig) {
        super(type, freshAd, cachedItem);
        this.ads = ads;
        this.commands = commands;
        this.slotEntries = slotEntries;
        this.mediaConfig = mediaConfig;
    }
}
