/*
 * STAND-IN for the banner ad service's listener (not served by any registry here).
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
    }

    public void onClickAd() {
    }
}
