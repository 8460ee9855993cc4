package com.five_corp.ad;

/**
 * 広告フォーマットを表す列挙型です。
 * The declaration order is the ordinal that AdConditionChecker.isSizeValid switches on:
 * 0 banner sizes, 1 free size, 2 HTML, 3 split image, 4 320x180 sizes only, 5 300x250 sizes
 * only, 6 multi image, 7 movie.
 */
public enum FiveAdFormat {
    IN_FEED(1),
    CUSTOM_LAYOUT(2),
    INTERSTITIAL_LANDSCAPE(3),
    INTERSTITIAL_PORTRAIT(4),
    W320_H180(5),
    W300_H250(6),
    BOUNCE(7),
    VIDEO_REWARD(8);

    /** サーバーとやり取りする数値です ("af")。 */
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
