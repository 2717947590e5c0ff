package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder
 * cannot load on this host. It decodes with Android's own decoders: android.graphics.Movie, which
 * plays every frame once started, or, where Movie decodes nothing, the first frame through
 * BitmapFactory.
 */
public class GifDrawable extends Drawable implements Animatable {

    private static final long FRAME_DELAY = 1000 / 30;

    private final Movie mMovie;
    private final Bitmap mFirstFrame;
    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Starts false, so a new drawable shows its first frame until start() is called; the library's
     * GifDrawable begins playing as soon as it is created.
     */
    private boolean mRunning;
    private long mStartTime;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public GifDrawable(File file) throws IOException {
        byte[] data = readAll(file);
        Movie movie = null;
        try {
            movie = Movie.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException | LinkageError e) {
            // no Movie decoder on this platform: the first frame is shown
        }
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            mMovie = movie;
            mFirstFrame = null;
            mWidth = movie.width();
            mHeight = movie.height();
        } else {
            mMovie = null;
            mFirstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (mFirstFrame == null) {
                throw new IOException("cannot decode " + file);
            }
            mWidth = mFirstFrame.getWidth();
            mHeight = mFirstFrame.getHeight();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mNextFrame);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mMovie == null) {
            canvas.drawBitmap(mFirstFrame, null, bounds, mPaint);
            return;
        }
        int duration = mMovie.duration();
        boolean animate = mRunning && duration > 0;
        // Time wraps modulo the duration, so play loops forever whatever the GIF's loop count, and
        // a stopped drawable shows time 0; the library honours the loop count and resumes from the
        // frame where stop() left it.
        mMovie.setTime(animate ? (int) ((SystemClock.uptimeMillis() - mStartTime) % duration) : 0);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) mWidth, bounds.height() / (float) mHeight);
        mMovie.draw(canvas, 0, 0, mPaint);
        canvas.restoreToCount(save);
        if (animate) {
            scheduleSelf(mNextFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
