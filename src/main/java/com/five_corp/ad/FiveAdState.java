/*
 * Lists the states that getState reports for an ad.
 */
package com.five_corp.ad;

/** 広告の状態を表す列挙型です。 */
public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    CLOSED,
    ERROR
}
