package com.adkit.sdk.core.model;

/**
 * A slot's forced sound setting for audio, taking precedence over its default.
 */
public class AudioSettingOverride {
    public final boolean value;

    public AudioSettingOverride(boolean value) {
        this.value = value;
    }
}
