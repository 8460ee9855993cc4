/*
 * Draws a progress bar from two images. The background image fills the view, and the progress
 * image, stretched to fit, widens from zero to the full width as progress rises.
 */
package app.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ad.error.resource.ImageLoader;
import app.ad.error.model.content.ProgressContent;

public class SplitImageView extends FrameLayout implements ProgressListener {
    public final ImageView firstImage;
    public final ImageView secondImage;

    public SplitImageView(final Context context, final ImageLoader imageLoader, final ProgressContent movieContent) {
        super(context);
        // 背景の画像
        firstImage = imageLoader.createImageView(context, movieContent.backgroundImage);
        // 進捗に応じて幅が変わる画像
        secondImage = imageLoader.createImageView(context, movieContent.progressImage);
        // 画像がセットされていない場合は生成しない
        if (firstImage == null || secondImage == null) {
            return;
        }

        firstImage.setScaleType(ImageView.ScaleType.FIT_XY);
        secondImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(firstImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        addView(secondImage, new FrameLayout.LayoutParams(
                0,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onProgressChanged(int current, int duration) {
        final ViewGroup.LayoutParams layoutParams = secondImage.getLayoutParams();
        // Multiplying before dividing keeps integer precision: 400 px wide with current 1500 and
        // duration 6000 gives 400 * 1500 / 6000 = 100 px. duration must be above zero.
        layoutParams.width = getWidth() * current / duration;
        secondImage.setLayoutParams(layoutParams);
    }
}
