/*
 * Holds the application ID the SDK is set up with.
 */
package com.five_corp.ad;

/** SDKの設定です。初期化の前に作成します。 */
public class FiveAdConfig {
    /** アプリケーションIDです。 */
    public final String appId;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
