/*
 * Shows the seconds left as a number centred over a ProgressRingView, and both are fed from the
 * same progress updates. The label's text size is a fraction of the view height, chosen once from
 * the total duration and applied whenever the size changes.
 */
package app.ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ad.error.model.content.CountdownContent;

import java.util.Locale;

public class CountdownView extends FrameLayout implements ProgressListener {
    public final ProgressRingView progressView;
    public final TextView label;
    public final float labelScale;

    public CountdownView(final Context context, final CountdownContent customContent, final int duration) {
        super(context);

        // 残り時間表示部分の要素を設定
        progressView = new ProgressRingView(context, customContent);
        addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        label = new TextView(context);
        final FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        // Before layout the height is zero; the real size is set in onSizeChanged.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);  // 初期値
        label.setTextColor(ViewUtils.parseColor(customContent.textColor));
        label.setSingleLine();
        addView(label, textLayoutParams);

        // 残り時間の桁数によってラベルサイズを変更する
        if (duration < 10000) {
            labelScale = 0.8f;
        } else if (duration < 100000) {
            labelScale = 0.65f;
        } else {
            labelScale = 0.5f;
        }
    }

    @Override
    public void onSizeChanged(int ww, int hh, int oldw, int oldh) {
        super.onSizeChanged(ww, hh, oldw, oldh);
        try {
            // A 120 px tall view with a 25000 ms duration gets 0.65 × 120 = 78 px text.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * labelScale);
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }

    @Override
    public void onProgressChanged(int current, int duration) {
        // 残り時間をラベルに設定する
        final int currentDuration = (duration - current) / 1000;
        label.setText(String.format(Locale.ENGLISH, "%d", currentDuration));

        // 残り時間表示のアニメーションを更新する
        progressView.onProgressChanged(current, duration);

        // TODO: invalidate() は必要？
        invalidate();
    }
}
