package com.adkit.sdk.core;

import a.b.a.a.result.Result;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.data.AdTag;
import app.ad.error.model.AdItem;
import app.ad.model.AdSlot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The stored state besides the ads: the next playable time per item (primaryConfig), the
 * candidate entries per slot (secondaryConfig) and the media config (tertiaryConfig). toJson
 * writes it in the form ResponseFileStore.loadConfigs reads back: {"cc":[...],"ss":[...],"mcfg":{...}}.
 */
public class ConfigSnapshot {
    public final Map<AdItem, Long> primaryConfig;
    public final Map<String, List<AdTag>> secondaryConfig;
    public final AdSlot tertiaryConfig;

    public ConfigSnapshot(Map<AdItem, Long> primaryConfig, Map<String, List<AdTag>> secondaryConfig, AdSlot tertiaryConfig) {
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.tertiaryConfig = tertiaryConfig;
    }

    /**
     * The next playable times become SET_NEXT_PLAYABLE_TIMESTAMP_MS commands (op 0); the media
     * config is written as the raw JSON it was parsed from.
     */
    public Result<String> toJson() {
        try {
            JSONArray commands = new JSONArray();
            for (Map.Entry<AdItem, Long> entry : primaryConfig.entrySet()) {
                JSONObject command = new JSONObject();
                command.put("op", 0);
                command.put("cid", entry.getKey().campaignId);
                command.put("crid", entry.getKey().creativeId);
                command.put("v", entry.getValue().longValue());
                commands.put(command);
            }
            JSONArray slots = new JSONArray();
            for (Map.Entry<String, List<AdTag>> entry : secondaryConfig.entrySet()) {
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
            object.put("mcfg", new JSONObject(tertiaryConfig.name));
            return Result.success(object.toString());
        } catch (JSONException e) {
            return Result.failure(new ErrorInfo(AdErrorCode.AD_CONFIG_SERIALIZE_EXCEPTION, e));
        }
    }
}
