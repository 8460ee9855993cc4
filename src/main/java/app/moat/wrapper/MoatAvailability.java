/*
 * Values of MoatBridge.status: not yet set, SDK missing, present but disabled, or started.
 */
package app.moat.wrapper;

public enum MoatAvailability {
	UNSPECIFIED,
	NO_MOAT_SDK,
	EXISTS_BUT_DISABLED,
	EXISTS_AND_ENABLED,
}
