package app.ad.model;

import com.five_corp.ad.FiveAdFormat;

import java.util.List;

/**
 * Holds one format choice; the list is stored as given and weight has no range check.
 */
public class AdFormatOption {
	public final String name;
	public final List<FiveAdFormat> formats;
	public final boolean enabled;
	public final double weight;

	public AdFormatOption(String name, List<FiveAdFormat> formats,
						  boolean enabled, double weight) {
		this.name = name;
		this.formats = formats;
		this.enabled = enabled;
		this.weight = weight;
	}

}
