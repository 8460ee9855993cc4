package app.ad.model;

import com.five_corp.ad.FiveAdFormat;

import java.util.List;

/**
 * Holds one slot's config; the list is stored as given and suppressionRate has no range check.
 */
public class SlotConfig {
	public final String slotId;
	public final List<FiveAdFormat> formats;
	public final boolean adCheckEnabled;
	public final double suppressionRate;

	public SlotConfig(String slotId, List<FiveAdFormat> formats,
						  boolean adCheckEnabled, double suppressionRate) {
		this.slotId = slotId;
		this.formats = formats;
		this.adCheckEnabled = adCheckEnabled;
		this.suppressionRate = suppressionRate;
	}

}
