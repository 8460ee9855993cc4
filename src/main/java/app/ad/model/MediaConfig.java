package app.ad.model;

import java.util.List;

/**
 * All fields are fixed at construction except errorReportsEnabled, which can be changed later. Both lists are
 * kept as the same objects the caller passed.
 */
public class MediaConfig {
    public final String json;
    public final List<SlotConfig> slotConfigs;
    public boolean errorReportsEnabled;
    public final List<Integer> slotIndexes;
    public final AdFlagHolder config;
    public final boolean skippable;
    public final int movieBufferBytes;
    public final boolean active;

    public MediaConfig(String json, List<SlotConfig> slotConfigs, boolean errorReportsEnabled,
                  List<Integer> slotIndexes, AdFlagHolder config,
                  boolean skippable, int movieBufferBytes, boolean active) {
        this.json = json;
        this.slotConfigs = slotConfigs;
        this.errorReportsEnabled = errorReportsEnabled;
        this.slotIndexes = slotIndexes;
        this.config = config;
        this.skippable = skippable;
        this.movieBufferBytes = movieBufferBytes;
        this.active = active;
    }
}
