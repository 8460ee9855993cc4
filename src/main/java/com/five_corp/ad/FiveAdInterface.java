/*
 * Declares the operations every ad class shares: listener, async load, state, slot id, creative
 * type and sound.
 */
package com.five_corp.ad;

/** 各広告クラスに共通の操作です。 */
public interface FiveAdInterface {
    void setListener(FiveAdListener listener);

    /** 広告を非同期で読み込みます。結果はリスナーに通知されます。 */
    void loadAdAsync();

    FiveAdState getState();

    String getSlotId();

    CreativeType getCreativeType();

    void enableSound(boolean enabled);
}
