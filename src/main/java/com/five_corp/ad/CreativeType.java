package com.five_corp.ad;

/**
 * クリエイティブの種類を表す列挙型です。
 * AdContentView.create switches on the ordinal: 1 is a movie, 2 an image.
 */
public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
