package com.adkit.sdk.core;

import a.b.a.a.result.Result;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.data.AdTag;
import app.ad.error.model.AdItem;
import app.ad.model.MediaConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The stored state besides the ads: the next playable time per item (nextPlayableTimes), the
 * candidate entries per slot (slotEntries) and the media config (mediaConfig). toJson
 * writes it in the form ResponseFileStore.loadConfigs reads back: {"cc":[...],"ss":[...],"mcfg":{...}}.
 */
public class ConfigSnapshot {
    public final Map<AdItem, Long> nextPlayableTimes;
    public final Map<String, List<AdTag>> slotEntries;
    public final MediaConfig mediaConfig;

    public ConfigSnapshot(Map<AdItem, Long> nextPlayableTimes, Map<String, List<AdTag>> slotEntries, MediaConfig mediaConfig) {
        this.nextPlayableTimes = nextPlayableTimes;
        this.slotEntries = slotEntries;
        this.mediaConfig = mediaConfig;
    }

    /**
     * The next playable times become SET_NEXT_PLAYABLE_TIMESTAMP_MS commands (op 0); the media
     * config is written as the raw JSON it was parsed from.
     */
    public Result<String> toJson() {
        try {
            JSONArray commands = new JSONArray();
            for (Map.Entry<AdItem, Long> entry : nextPlayableTimes.entrySet()) {
                JSONObject command = new JSONObject();
                command.put("op", 0);
                command.put("cid", entry.getKey().campaignId);
                command.put("crid", entry.getKey().creativeId);
                command.put("v", entry.getValue().longValue());
                commands.put(command);
            }
            JSONArray slots = new JSONArray();
            for (Map.Entry<String, List<AdTag>> entry : slotEntries.entrySet()) {
                JSONArray tags = new JSONArray();
                for (AdTag tag : entry.getValue()) {
                    JSONObject t = new JSONObject();
                    t.put("cid", tag.item.campaignId);
                    t.put("crid", tag.item.creativeId);
                    t.put("w", tag.weight);
                    tags.put(t);
                }
                JSONObject slot = new JSONObject();
                slot.put("sl", entry.getKey());
                slot.put("e", tags);
                slots.put(slot);
            }
            JSONObject object = new JSONObject();
            object.put("cc", commands);
            object.put("ss", slots);
            object.put("mcfg", new JSONObject(mediaConfig.json));
            return Result.success(object.toString());
        } catch (JSONException e) {
            return Result.failure(new ErrorInfo(AdErrorCode.AD_CONFIG_SERIALIZE_EXCEPTION, e));
        }
    }
}
