/*
 * Decodes the splash resource once at construction and draws it scaled to fill the view, centred
 * and cropped. An animated Movie is preferred, and a Bitmap decode of the same resource is used
 * only when that fails. While a Movie is present, onDraw picks the frame from elapsed uptime and
 * asks for the next frame, so the animation keeps looping as long as the view is drawn.
 */
package com.galretra.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays the startup splash GIF on a custom View, falling back to a static bitmap.
 */
public class GifSplashView extends View {

    /**
     * Set only when decoding succeeded. onDraw still checks for a positive size before using it.
     */
    private Movie movie;
    /**
     * Decoded only when the Movie path failed, so only one of the two sources is ever drawn.
     */
    private Bitmap fallbackBitmap;
    /**
     * Uptime base for the animation clock. Uptime is not affected by changes to the wall clock.
     */
    private long startedAtMs;

    public GifSplashView(Context context) {
        super(context);
        init();
    }

    public GifSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        // A software layer is used because Movie drawing is not supported on hardware-accelerated
        // canvases on some Android releases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        startedAtMs = SystemClock.uptimeMillis();
        // The resource is opened a second time below because the Movie decode has already consumed
        // this stream.
        try (InputStream is = getResources().openRawResource(R.drawable.galretra_startup_splash)) {
            movie = Movie.decodeStream(is);
        } catch (Exception ignored) {
            movie = null;
        }
        // A Movie with no positive size means the data did not decode as an animation, so
        // BitmapFactory is tried instead.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            try (InputStream fallbackStream = getResources().openRawResource(R.drawable.galretra_startup_splash)) {
                fallbackBitmap = BitmapFactory.decodeStream(fallbackStream);
            } catch (Exception ignored) {
                fallbackBitmap = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            int duration = movie.duration();
            // A zero duration, as a single-frame GIF can report, would make the modulo below
            // divide by zero, so 1000 ms is used instead.
            if (duration <= 0) duration = 1000;
            // Elapsed time wraps at the duration so the animation loops. For example, 2,500 ms
            // elapsed on a 1,000 ms GIF shows the frame at 500 ms. The cast comes after the
            // modulo, so the value always fits below the duration.
            int relTime = (int) ((SystemClock.uptimeMillis() - startedAtMs) % duration);
            movie.setTime(relTime);
            drawMovieCenterCrop(canvas, movie);
            // Schedules the next draw for the next animation frame. The bitmap path does not,
            // because its image never changes.
            postInvalidateOnAnimation();
            return;
        }

        if (fallbackBitmap != null && !fallbackBitmap.isRecycled()) {
            drawBitmapCenterCrop(canvas, fallbackBitmap);
        }
    }

    private void drawMovieCenterCrop(Canvas canvas, Movie sourceMovie) {
        float viewW = getWidth();
        float viewH = getHeight();
        float srcW = sourceMovie.width();
        float srcH = sourceMovie.height();
        if (viewW <= 0f || viewH <= 0f || srcW <= 0f || srcH <= 0f) {
            return;
        }

        // Taking the larger ratio covers the whole view and crops whatever overflows. For example,
        // a 400x300 GIF in a 1080x1920 view uses max(2.7, 6.4) = 6.4, is drawn at 2560x1920, and
        // gets dx = -740, so equal amounts are cut from each side.
        float scale = Math.max(viewW / srcW, viewH / srcH);
        float drawW = srcW * scale;
        float drawH = srcH * scale;
        float dx = (viewW - drawW) * 0.5f;
        float dy = (viewH - drawH) * 0.5f;

        // Saving and restoring keeps the translate and scale from leaking into later drawing on
        // this canvas.
        int saveCount = canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        sourceMovie.draw(canvas, 0f, 0f);
        canvas.restoreToCount(saveCount);
    }

    private void drawBitmapCenterCrop(Canvas canvas, Bitmap bitmap) {
        float viewW = getWidth();
        float viewH = getHeight();
        float srcW = bitmap.getWidth();
        float srcH = bitmap.getHeight();
        if (viewW <= 0f || viewH <= 0f || srcW <= 0f || srcH <= 0f) {
            return;
        }

        // The same cover-and-centre math as for the Movie, applied to the bitmap's pixel size.
        float scale = Math.max(viewW / srcW, viewH / srcH);
        float drawW = srcW * scale;
        float drawH = srcH * scale;
        float dx = (viewW - drawW) * 0.5f;
        float dy = (viewH - drawH) * 0.5f;

        int saveCount = canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.restoreToCount(saveCount);
    }
}
