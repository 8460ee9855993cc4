/*
 * Defines the callbacks an ad sends to the app and the error codes passed to onFiveAdError, with a
 * fixed integer from 1 to 12 for each code.
 */
package com.five_corp.ad;

/** 広告のイベントを受け取るリスナーです。コールバックはメインスレッドで呼ばれます。 */
public interface FiveAdListener {

    /** リスナー向けのエラーコードです。 */
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_CACHED_AD(2),
        NO_FILL(3),
        BAD_APP_ID(4),
        STORAGE_ERROR(5),
        INTERNAL_ERROR(6),
        UNSUPPORTED_OS_VERSION(7),
        INVALID_STATE(8),
        BAD_SLOT_ID(9),
        SUPPRESSED(10),
        CONTENT_UNAVAILABLE(11),
        PLAYER_ERROR(12);

        /**
         * The number that toInt returns. It is set for each constant rather than taken from
         * ordinal(), so reordering the constants keeps the numbers unchanged.
         */
        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    void onFiveAdLoad(FiveAdInterface ad);

    /**
     * Receives the failed ad together with one of the codes above.
     */
    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);

    void onFiveAdImpressionImage(FiveAdInterface ad);

    void onFiveAdStall(FiveAdInterface ad);

    void onFiveAdRecover(FiveAdInterface ad);
}
