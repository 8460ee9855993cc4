/*
 * Draws the player-control icons as white, anti-aliased bitmaps at a large and a small square
 * size, once, when the class is first loaded; views reuse the static fields. Each shape is placed
 * by fractions of the side, so one drawing serves both sizes.
 */
package app.ad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The icons of the player controls, drawn once in white at two sizes.
 */
public final class ControlIcons {
    /**
     * Side lengths in pixels; the small set has only the sound and fullscreen icons.
     */
    private static final int LARGE = 96;
    private static final int SMALL = 48;

    public static final Bitmap largePauseIcon = pause(LARGE);
    public static final Bitmap largePlayIcon = play(LARGE);
    public static final Bitmap largeSoundOnIcon = sound(LARGE, true);
    public static final Bitmap largeSoundOffIcon = sound(LARGE, false);
    public static final Bitmap largeFullscreenIcon = fullscreen(LARGE);
    public static final Bitmap smallSoundOnIcon = sound(SMALL, true);
    public static final Bitmap smallSoundOffIcon = sound(SMALL, false);
    public static final Bitmap smallFullscreenIcon = fullscreen(SMALL);

    public static void applyBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    private static Paint paint(int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The stroke width scales with the side: 96 / 12 = 8 px for large icons and 4 px for small
        // ones.
        paint.setStrokeWidth(size / 12f);
        return paint;
    }

    private static Bitmap pause(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = paint(size);
        // Two bars, each 0.17 of the side wide; at 96 px the left bar spans x 24 to 40.32 and the
        // right one 55.68 to 72.
        canvas.drawRect(size * 0.25f, size * 0.2f, size * 0.42f, size * 0.8f, paint);
        canvas.drawRect(size * 0.58f, size * 0.2f, size * 0.75f, size * 0.8f, paint);
        return bitmap;
    }

    private static Bitmap play(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Path path = new Path();
        // A right-pointing triangle, filled because the paint keeps its default fill style.
        path.moveTo(size * 0.3f, size * 0.2f);
        path.lineTo(size * 0.8f, size * 0.5f);
        path.lineTo(size * 0.3f, size * 0.8f);
        path.close();
        new Canvas(bitmap).drawPath(path, paint(size));
        return bitmap;
    }

    /** A speaker, with sound waves when on and a cross when off. */
    private static Bitmap sound(int size, boolean on) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = paint(size);
        Path path = new Path();
        // The speaker: a box from 0.15 to 0.3 of the side widening into a cone out to 0.5, drawn
        // filled.
        path.moveTo(size * 0.15f, size * 0.38f);
        path.lineTo(size * 0.3f, size * 0.38f);
        path.lineTo(size * 0.5f, size * 0.2f);
        path.lineTo(size * 0.5f, size * 0.8f);
        path.lineTo(size * 0.3f, size * 0.62f);
        path.lineTo(size * 0.15f, size * 0.62f);
        path.close();
        canvas.drawPath(path, paint);
        if (on) {
            // Stroke style makes the arcs outlines; each sweeps 90 degrees centred on the positive
            // x axis, so they open to the right.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(size * 0.45f, size * 0.3f, size * 0.75f, size * 0.7f, -45f, 90f, false, paint);
            canvas.drawArc(size * 0.45f, size * 0.15f, size * 0.9f, size * 0.85f, -45f, 90f, false, paint);
        } else {
            // Two crossing lines form an X to the right of the speaker.
            canvas.drawLine(size * 0.6f, size * 0.35f, size * 0.85f, size * 0.65f, paint);
            canvas.drawLine(size * 0.85f, size * 0.35f, size * 0.6f, size * 0.65f, paint);
        }
        return bitmap;
    }

    /** Four corner brackets. */
    private static Bitmap fullscreen(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = paint(size);
        // a and d are the outer corners and b and c the ends of the bracket arms; at 96 px these
        // are 19.2, 38.4, 57.6 and 76.8.
        float a = size * 0.2f;
        float b = size * 0.4f;
        float c = size * 0.6f;
        float d = size * 0.8f;
        canvas.drawLine(a, a, b, a, paint);
        canvas.drawLine(a, a, a, b, paint);
        canvas.drawLine(d, a, c, a, paint);
        canvas.drawLine(d, a, d, b, paint);
        canvas.drawLine(a, d, b, d, paint);
        canvas.drawLine(a, d, a, c, paint);
        canvas.drawLine(d, d, c, d, paint);
        canvas.drawLine(d, d, d, c, paint);
        return bitmap;
    }
}
