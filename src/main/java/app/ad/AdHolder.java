package app.ad;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Touch handling of an ad view: a tap goes to the gesture listener with where it landed; a fling
 * (when the touch callback accepts the content) folds the view away and then hands it to the touch
 * callback on the main thread.
 */
public class AdHolder implements View.OnTouchListener {
    /** Told when the user has flung the view away. */
    public interface TouchCallback {
        boolean accept(Object content);

        void onViewAction(View view, Object content);
    }

    /** Told of taps on the view. */
    public interface Listener {
        boolean accepts(Object content);

        void onGesture(View view, Object content, float velocityX, float velocityY, float x, float y);
    }

    /** The views an ad holder belongs to. */
    public interface Callback {
    }

    private static final long FOLD_MS = 300L;
    public final View view;
    public final Object content;
    public final Listener listener;
    public final TouchCallback touchCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GestureDetector detector;
    public Callback callback = null;
    /** True from a fling until the view has been handed over or reset. */
    public boolean folding = false;

    public AdHolder(View view, Object content, Listener listener, TouchCallback touchCallback) {
        this.view = view;
        this.content = content;
        this.listener = listener;
        this.touchCallback = touchCallback;
        this.detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (AdHolder.this.listener != null && AdHolder.this.listener.accepts(AdHolder.this.content)) {
                    AdHolder.this.listener.onGesture(AdHolder.this.view, AdHolder.this.content, 0f, 0f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (folding || AdHolder.this.touchCallback == null || !AdHolder.this.touchCallback.accept(AdHolder.this.content)) {
                    return false;
                }
                fold();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /** Folds the view to no height; the animator listeners then hand it over and restore it. */
    public final void fold() {
        folding = true;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int height = view.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(height, 0).setDuration(FOLD_MS);
        animator.addUpdateListener(new HeightAnimationUpdater(this, layoutParams));
        animator.addListener(new AnimatorEndPoster(this));
        animator.addListener(new ViewResizeAnimatorListener(this, layoutParams, height));
        animator.start();
    }

    public static Handler getHandler(AdHolder holder) {
        return holder.handler;
    }

    public static View getView(AdHolder holder) {
        return holder.view;
    }

    public static Object getContent(AdHolder holder) {
        return holder.content;
    }

    public static TouchCallback getTouchCallback(AdHolder holder) {
        return holder.touchCallback;
    }

    public static Callback getCallback(AdHolder holder) {
        return holder.callback;
    }

    /** Hands the folded view to the touch callback. */
    public static void onAnimationFinished(AdHolder holder) {
        holder.touchCallback.onViewAction(holder.view, holder.content);
    }

    /** Ends the fold without handing the view over. */
    public static void release(AdHolder holder) {
        holder.folding = false;
    }

    public static void detach(AdHolder holder) {
        ViewUtils.removeFromParent(holder.view);
    }

    /** Ready for the next fling. */
    public static void reset(AdHolder holder) {
        holder.folding = false;
    }
}
