package app.ad;

/**
 * An interface to query about device specific information
 */
public interface DeviceInfo {
}
