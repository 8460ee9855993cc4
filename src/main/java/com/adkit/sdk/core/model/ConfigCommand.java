package com.adkit.sdk.core.model;

import app.ad.error.model.AdItem;

/**
 * A server command on one stored item: set the time from which it may play again (value, epoch
 * ms), or delete it (value unused).
 */
public class ConfigCommand {
    public final Type type;
    public final AdItem item;
    public final Long value;

    public enum Type {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE
    }

    public ConfigCommand(Type type, AdItem item, Long value) {
        this.type = type;
        this.item = item;
        this.value = value;
    }
}
