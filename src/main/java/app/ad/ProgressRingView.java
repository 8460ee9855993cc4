/*
 * Draws a circular countdown: a filled disc, a track arc for the part remaining and a progress arc
 * for the part elapsed, both starting at the top. The sweeps come from the latest values given to
 * onProgressChanged, and bounds follow the view size with a 5 px inset.
 */
package app.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ad.error.model.content.CountdownContent;

public class ProgressRingView extends View implements ProgressListener {
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint fillPaint;
    /**
     * Both start at 1, so a draw before the first update shows a full progress ring and never
     * divides by zero.
     */
    public int progress = 1;
    public int max = 1;
    public RectF bounds;

    public ProgressRingView(final Context context, final CountdownContent customContent) {
        super(context);

        // 背景円の要素とアニメーション表示する要素に分けて表示する
        // 背景円
        trackPaint = new Paint();
        trackPaint.setColor(ViewUtils.parseColor(customContent.trackColor));
        trackPaint.setStyle(Paint.Style.STROKE);
        // アニメーション表示
        progressPaint = new Paint();
        progressPaint.setColor(ViewUtils.parseColor(customContent.progressColor));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5.0f);
        // 背景
        fillPaint = new Paint();
        fillPaint.setColor(ViewUtils.parseColor(customContent.fillColor));

        // 描画範囲を設定する
        bounds = new RectF(5.0f, 5.0f, getWidth() - 5.0f, getHeight() - 5.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 丸い背景を描く
        canvas.drawOval(bounds, fillPaint);
        // 残りの円弧を描く
        canvas.drawArc(bounds, 270.0f, -(360 - progress * 360 / max), false, trackPaint);
        // アニメーションを表示する
        canvas.drawArc(bounds, -90.0f, progress * 360 / max, false, progressPaint);
    }

    @Override
    public void onSizeChanged(int ww, int hh, int oldw, int oldh) {
        super.onSizeChanged(ww, hh, oldw, oldh);
        try {
            // 描画範囲を設定する
            bounds = new RectF(5.0f, 5.0f, ww - 5.0f, hh - 5.0f);
            invalidate();
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }

    @Override
    public void onProgressChanged(int current, int duration) {
        progress = current;
        max = duration;
        invalidate();
    }
}
