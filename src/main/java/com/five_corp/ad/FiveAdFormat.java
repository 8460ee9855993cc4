package com.five_corp.ad;

/**
 * 広告フォーマットを表す列挙型です。
 * The declaration order is the ordinal that AdConditionChecker.isSizeValid switches on:
 * 0 banner sizes, 1 free size, 2 HTML, 3 split image, 4 320x180 sizes only, 5 300x250 sizes
 * only, 6 multi image, 7 movie. The value, the format's code on the wire ("af"), equals the
 * ordinal, as ResponseParser reads it. PlayerEventListener, BounceLayout and VideoPlayerView serve
 * ordinals 0-5 only, the formats shown in a VideoPlayerView, so BOUNCE is among them.
 */
public enum FiveAdFormat {
    IN_FEED(0),
    BOUNCE(1),
    INTERSTITIAL_LANDSCAPE(2),
    INTERSTITIAL_PORTRAIT(3),
    W320_H180(4),
    W300_H250(5),
    CUSTOM_LAYOUT(6),
    VIDEO_REWARD(7);

    /** サーバーやページの広告スクリプトとやり取りする数値です ("af")。 */
    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    /** 数値からフォーマットを取得します。未知の値にはnullを返します。 */
    public static FiveAdFormat get(int value) {
        for (FiveAdFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return null;
    }
}
