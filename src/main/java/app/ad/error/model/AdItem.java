package app.ad.error.model;

/**
 * Identity of one ad creative: its campaign and creative ids. Used as a map and set key.
 */
public class AdItem {
    public final int campaignId;
    public final int creativeId;

    public AdItem(int campaignId, int creativeId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
    }

    /**
     * The ids joined by a dash, e.g. "42-7".
     */
    public String asString() {
        return campaignId + "-" + creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdItem)) {
            return false;
        }
        AdItem other = (AdItem) o;
        return campaignId == other.campaignId && creativeId == other.creativeId;
    }

    @Override
    public int hashCode() {
        return campaignId * 31 + creativeId;
    }
}
