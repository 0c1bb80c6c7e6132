/*
 * Pans a panorama bitmap sideways without end, tiling copies so no gap shows. onSizeChanged works
 * out a cover scale with extra headroom and centres the image vertically, then rebuilds a linear,
 * endlessly repeating animator over one image width. Each animation step stores the offset and
 * invalidates the view, and onDraw lays tiles from that offset. Attach, detach and visibility
 * callbacks start and cancel the animator so it runs only while the view is attached and shown.
 */
package com.galretra.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class PanoramaView extends View {
    private Bitmap bitmap;
    /**
     * Created once and reused every frame. FILTER_BITMAP_FLAG smooths the scaled image.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ValueAnimator animator;
    /**
     * Current pan distance in pixels, from 0 up to drawW. The animator writes it and onDraw reads
     * it.
     */
    private float offset = 0f;

    /**
     * Scaled image size and top edge, set in onSizeChanged. They stay zero until a size arrives,
     * and while zero both onDraw and restartAnimator do nothing.
     */
    private float drawW = 0f;
    private float drawH = 0f;
    private float drawY = 0f;

    public PanoramaView(Context context) { super(context); init(); }
    public PanoramaView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        setWillNotDraw(false);
        // Decoded once. If decoding fails this stays null and the view draws nothing.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preparing_panorama);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap == null || w <= 0 || h <= 0) return;

        // Scale to cover the view fully, then enlarge by 22% for panning
        float scale = Math.max((float) h / bitmap.getHeight(), (float) w / bitmap.getWidth());
        scale *= 1.22f; // extra 22% for left/right pan headroom
        drawW = bitmap.getWidth() * scale;
        drawH = bitmap.getHeight() * scale;
        // drawH is at least 1.22 times the view height, so drawY is negative and crops top and
        // bottom evenly. For example, h = 1000 and drawH = 1220 give drawY = -110.
        drawY = (h - drawH) * 0.5f;

        // Rebuilt on every resize because the animator's range depends on drawW.
        restartAnimator();
    }

    private void restartAnimator() {
        // The previous animator is cancelled before it is replaced, so only one animator ever
        // writes offset.
        if (animator != null) animator.cancel();
        if (drawW <= 0) return;
        // Animating from 0 to drawW over 52 s moves the image one full width per cycle. Tiles
        // repeat every drawW, so the jump from drawW back to 0 looks seamless.
        animator = ValueAnimator.ofFloat(0f, drawW);
        animator.setDuration(52_000); // 52s per full cycle
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(anim -> {
            offset = (float) anim.getAnimatedValue();
            invalidate();
        });
        // Starts only when the view is already shown and attached. Otherwise onAttachedToWindow or
        // onVisibilityChanged starts it later.
        if (getVisibility() == VISIBLE && isAttachedToWindow()) animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || drawW <= 0 || drawH <= 0) return;
        // Taking the offset modulo drawW puts the first tile at a position from -drawW up to 0.
        // For example, drawW 2000 and offset 500 place it at -500.
        float pos = -(offset % drawW);
        RectF dst = new RectF(pos, drawY, pos + drawW, drawY + drawH);
        canvas.drawBitmap(bitmap, null, dst, paint);
        // Copies are added to the right until the view width is covered.
        while (dst.right < getWidth()) {
            dst = new RectF(dst.right, drawY, dst.right + drawW, drawY + drawH);
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
        if (pos > 0) {
            RectF tail = new RectF(pos - drawW, drawY, pos, drawY + drawH);
            canvas.drawBitmap(bitmap, null, tail, paint);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes after reattachment, but only when the view is visible and the animator is not
        // already running.
        if (animator != null && getVisibility() == VISIBLE && !animator.isStarted()) animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelled on detach so the endless animator stops invalidating a view that is no longer
        // in a window.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (animator == null) return;
        // The visibility can come from this view or from an ancestor. Anything other than VISIBLE
        // cancels the animator, and starting it again restarts the pan from offset 0.
        if (visibility == VISIBLE) { if (!animator.isStarted()) animator.start(); }
        else animator.cancel();
    }
}
