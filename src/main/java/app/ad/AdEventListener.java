package app.ad;

import app.ad.error.AdContent;
import app.ad.error.AdErrorCode;

/**
 * エラーコードまたは広告を受け取るリスナー。
 */
public interface AdEventListener {
    /**
     * Takes only an error code; content comes through onAdEvent.
     */
    void onPlayerEvent(AdErrorCode errorCode);

    void onAdEvent(AdContent content);
}
