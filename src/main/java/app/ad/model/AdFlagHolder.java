/*
 * Immutable wrapper holding one AdFlag reference, set once at construction.
 */
package app.ad.model;

public class AdFlagHolder {
	public final AdFlag flag;
	public AdFlagHolder(AdFlag flag) {
		this.flag = flag;
	}
}
