package app.ad.model;

import java.util.List;

/**
 * All fields are fixed at construction except enabled, which can be changed later. Both lists are
 * kept as the same objects the caller passed.
 */
public class MediaConfig {
    public final String name;
    public final List<SlotConfig> slotConfigs;
    public boolean enabled;
    public final List<Integer> slotIndexes;
    public final AdFlagHolder config;
    public final boolean skippable;
    public final int count;
    public final boolean active;

    public MediaConfig(String name, List<SlotConfig> slotConfigs, boolean enabled,
                  List<Integer> slotIndexes, AdFlagHolder config,
                  boolean skippable, int count, boolean active) {
        this.name = name;
        this.slotConfigs = slotConfigs;
        this.enabled = enabled;
        this.slotIndexes = slotIndexes;
        this.config = config;
        this.skippable = skippable;
        this.count = count;
        this.active = active;
    }
}
