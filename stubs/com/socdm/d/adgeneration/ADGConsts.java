/*
 * STAND-IN for the banner ad service's constants (not served by any registry here): the error
 * codes the app switches on.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {

    public enum ADGErrorCode { NO_AD, EXCEED_LIMIT, NEED_CONNECTION }
}
