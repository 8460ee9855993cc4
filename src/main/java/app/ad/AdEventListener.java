package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;

/**
 * エラーコードまたは広告を受け取るリスナー。
 */
public interface AdEventListener {
    /**
     * Takes only an error code; content comes through onAdReady.
     */
    void onError(AdErrorCode errorCode);

    void onAdReady(AdContent content);
}
