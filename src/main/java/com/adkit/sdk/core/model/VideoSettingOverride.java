package com.adkit.sdk.core.model;

/**
 * A slot's forced sound setting for video, taking precedence over its default.
 */
public class VideoSettingOverride {
    public final boolean value;

    public VideoSettingOverride(boolean value) {
        this.value = value;
    }
}
