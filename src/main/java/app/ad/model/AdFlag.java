/*
 * Immutable holder for a single boolean enabled flag.
 */
package app.ad.model;

public class AdFlag {
	public final boolean enabled;
	public AdFlag(boolean enabled) {
		this.enabled = enabled;
	}
}
