/*
 * Zooms and pans an ImageView's picture by setting its image matrix. Two matrices are combined:
 * mBaseMatrix fits the drawable centred into the padded view, and mSuppMatrix holds every pinch,
 * double-tap and drag on top of it. Each change goes through applyMatrix, which keeps the picture
 * in view and hands base-then-supp to the view. Touches pass to a ScaleGestureDetector and then a
 * GestureDetector. The parent is barred from taking the touch on each down and allowed again when
 * a mostly horizontal drag reaches an edge. update must run after a new drawable or size, and it
 * drops the user's zoom.
 */
package com.quarera.view.scaleimage;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * The zoom logic of a ScaleView: the picture is fitted into the view, pinches zoom it between
 * MIN_SCALE and MAX_SCALE, a double tap toggles MID_SCALE, a drag moves a zoomed picture (the
 * parent pager takes over once an edge is reached) and a single tap goes to the
 * OnViewTapListener.
 */
public class ScaleViewAttacher implements View.OnTouchListener {
    /**
     * Limits apply to mSuppMatrix alone, so 1 is the fitted size and 3 is three times it.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;
    /**
     * Milliseconds the double-tap zoom animation takes.
     */
    private static final long ZOOM_DURATION = 200;

    private final ImageView mImageView;
    /** Fits the drawable into the view (centre inside). */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and drag on top of the base. */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch for the product of base and supp; after getDisplayRect it holds the matrix the view
     * draws with.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused by every getDisplayRect call, so a returned rectangle is overwritten by the next
     * call.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnViewTapListener mViewTapListener;

    public ScaleViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // ImageView only honours setImageMatrix with the MATRIX scale type.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The target is clamped, then only the ratio is posted. Example: scale 2.8
                        // and factor 1.2 give 3.36, capped to 3, so postScale gets 3/2.8 ≈ 1.07.
                        // Scaling about the focus keeps the point between the fingers in place.
                        float scale = getScale();
                        float factor = detector.getScaleFactor();
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                        mSuppMatrix.postScale(target / scale, target / scale,
                                detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // During a pinch the gesture detector also sees the fingers move; skipping
                        // here keeps a pinch from also dragging.
                        if (mScaleDetector.isInProgress()) {
                            return false;
                        }
                        // GestureDetector gives dx as the previous x minus the current x, so a
                        // finger moving right yields negative dx and -dx moves the picture with
                        // it.
                        mSuppMatrix.postTranslate(-dx, -dy);
                        applyMatrix();
                        // At an edge in the drag direction, the pager may page on.
                        RectF rect = getDisplayRect();
                        // This is checked after applyMatrix has clamped. dx < 0 with rect.left >=
                        // 0 means the left edge already shows; dx > 0 with rect.right at or inside
                        // the width means the right edge shows. A picture narrower than the view
                        // is centred, so it meets both tests and any horizontal drag releases it.
                        boolean atEdge = rect == null
                                || (dx < 0 && rect.left >= 0)
                                || (dx > 0 && rect.right <= mImageView.getWidth());
                        // A mostly vertical drag at a side edge keeps the gesture.
                        if (atEdge && Math.abs(dx) >= Math.abs(dy)) {
                            disallowParentIntercept(false);
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Any scale below 2 goes to MID_SCALE. From 2 or above, including a
                        // pinched 3, it goes back to MIN_SCALE.
                        float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                        zoomTo(target, e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Confirmed taps arrive only after the double-tap window has passed, so
                        // the first tap of a double tap never reaches the listener.
                        if (mViewTapListener != null) {
                            mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
                        }
                        return true;
                    }
                });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    /**
     * Refits after a new drawable or a new view size; the user's zoom is reset.
     */
    public void update() {
        Drawable d = mImageView.getDrawable();
        // The fit area excludes padding. Example: a 1000×500 drawable in a 480×800 area is scaled
        // by 0.48 to 480×240 and placed at top 280.
        int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        // Without a drawable, before layout (zero size) or with no positive intrinsic size, the
        // base stays identity.
        if (d != null && viewW > 0 && viewH > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        }
        // This runs even with identity matrices, so the view always gets a current matrix.
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Not consuming the touch here leaves it to other handlers while there is no picture.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        // Disallowing on every down cancels a release granted by an earlier drag at an edge.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keep the gesture until a drag reaches an edge.
            disallowParentIntercept(true);
        }
        // The scale detector runs first so that isInProgress is current when onScroll checks it.
        // Returning true consumes every touch while a drawable is set.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * This is the length of the matrix's first column. With only scales and translations the skew
     * is 0, so it equals scaleX. The base fit is not included.
     */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X]
                + mValues[Matrix.MSKEW_Y] * mValues[Matrix.MSKEW_Y]);
    }

    /**
     * Each frame sets t to elapsed/200 ms, capped at 1, and interpolates linearly. For example, 1
     * → 2 at 100 ms wants 1.5, so the frame posts 1.5 / current scale. The last frame, at t = 1,
     * lands on the target.
     */
    private void zoomTo(final float target, final float focusX, final float focusY) {
        final float start = getScale();
        final long startTime = System.currentTimeMillis();
        Runnable step = new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
                float scale = start + (target - start) * t;
                float factor = scale / getScale();
                mSuppMatrix.postScale(factor, factor, focusX, focusY);
                applyMatrix();
                if (t < 1f) {
                    postOnAnimation(this);
                }
            }
        };
        postOnAnimation(step);
    }

    private void postOnAnimation(Runnable r) {
        // Before API 16, steps are spaced 16 ms apart, about one frame at 60 Hz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            SDK16.postOnAnimation(mImageView, r);
        } else {
            mImageView.postDelayed(r, 16);
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = mImageView.getParent();
        // The parent is null while the view is detached.
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Maps the drawable's intrinsic bounds through base and then supp (postConcat applies supp
     * after base), giving the picture's rectangle in view coordinates. It also refreshes
     * mDrawMatrix.
     */
    private RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Keeps the picture on screen: centred on an axis where it is smaller than the view, with no
     * gap at the edges where it is larger.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewW = mImageView.getWidth();
            int viewH = mImageView.getHeight();
            float dx = 0, dy = 0;
            if (rect.width() <= viewW) {
                // Example on x: a view 480 wide and a rect 240 wide at left 50 give dx = 120 − 50
                // = 70, so the picture sits centred at 120. A rect 960 wide at left 20 gives dx =
                // −20, closing the gap.
                dx = (viewW - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewW) {
                dx = viewW - rect.right;
            }
            if (rect.height() <= viewH) {
                dy = (viewH - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewH) {
                dy = viewH - rect.bottom;
            }
            // The correction goes into supp so that it carries into the next gesture. The second
            // getDisplayRect refreshes mDrawMatrix, whose product predates the shift.
            mSuppMatrix.postTranslate(dx, dy);
            getDisplayRect();
        }
        // Without a drawable the base matrix is used, which update has reset.
        mImageView.setImageMatrix(rect == null ? mBaseMatrix : mDrawMatrix);
    }

    public interface OnViewTapListener {
        /**
         * A single tap on the view; x and y are view coordinates.
         */
        void onViewTap(View view, float x, float y);
    }
}
