package com.quarera.lalala;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quarera.utils.BitmapUtils;
import com.quarera.utils.StorageUtils;
import com.quarera.utils.ViewUtils;

import java.io.File;

/**
 * Crops a picked picture (extra "img_raw_path") to a frame of the ratio width / height given as
 * "img_ration" (2.68 for a club background; square when absent, for an icon). The user moves the
 * frame and pinches it smaller or larger; "done" saves the part inside the frame as a temporary
 * JPEG and returns RESULT_OK with the file's Uri as the result's data.
 */
public class CropAvatarActivity extends BaseActivity implements View.OnClickListener {
    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_crop_avatar);
        initNormalActionBar();
        mTvTitle.setText(R.string.clubs_label_crop);
        mTvMenu1.setText(R.string.clubs_label_crop_done);
        mTvMenu1.setVisibility(View.VISIBLE);
        mTvMenu1.setOnClickListener(this);

        // Upright and no larger than an upload needs.
        mBitmap = BitmapUtils.getServerSizeBitmap(this, getIntent().getStringExtra("img_raw_path"));
        if (mBitmap == null) {
            ViewUtils.showToast(this, R.string.a_msg_get_image_error);
            finish();
            return;
        }
        mCropView = (CropView) findViewById(R.id.view_crop);
        mCropView.setImage(mBitmap, getIntent().getFloatExtra("img_ration", 1f));
    }

    @Override
    public void onClick(View v) {
        Rect r = mCropView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        File file = StorageUtils.getTempFile("crop_" + System.currentTimeMillis() + ".jpg");
        if (BitmapUtils.saveAsJpg(cropped, file.getPath())) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } else {
            ViewUtils.showToast(this, R.string.clubs_msg_crop_fail);
        }
    }

    /**
     * The picture fitted into the view with the crop frame over it; what falls outside the frame is
     * dimmed. The frame is kept in picture pixels and never leaves the picture.
     */
    public static class CropView extends View {
        /** The smallest frame, as a part of the largest. */
        private static final float MIN_FRAME_PART = 0.25f;

        private Bitmap mBitmap;
        private float mRatio = 1f;
        private final RectF mCrop = new RectF();
        /** Picture pixels to view pixels, set on each draw. */
        private float mScale;
        private final RectF mImageRect = new RectF();
        private final RectF mFrameRect = new RectF();
        private float mLastX;
        private float mLastY;
        private final Paint mMaskPaint = new Paint();
        private final Paint mFramePaint = new Paint();
        private final ScaleGestureDetector mScaleDetector;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mMaskPaint.setColor(0x99000000);
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            mScaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            resizeFrame(detector.getScaleFactor());
                            return true;
                        }
                    });
        }

        /** Starts with the largest frame of the ratio, centred. */
        public void setImage(Bitmap bitmap, float ratio) {
            mBitmap = bitmap;
            mRatio = ratio > 0 ? ratio : 1f;
            float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * mRatio);
            float h = w / mRatio;
            mCrop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                    (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
            invalidate();
        }

        /** The frame in picture pixels. */
        public Rect getCropRect() {
            Rect r = new Rect();
            mCrop.round(r);
            r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            return r;
        }

        private void resizeFrame(float factor) {
            float maxW = Math.min(mBitmap.getWidth(), mBitmap.getHeight() * mRatio);
            float w = Math.max(maxW * MIN_FRAME_PART, Math.min(maxW, mCrop.width() * factor));
            float h = w / mRatio;
            float cx = mCrop.centerX();
            float cy = mCrop.centerY();
            mCrop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            moveFrame(0, 0);
        }

        /** Moves the frame by dx, dy picture pixels, as far as the picture allows. */
        private void moveFrame(float dx, float dy) {
            dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, dx));
            dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, dy));
            mCrop.offset(dx, dy);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null || mScale <= 0) {
                return false;
            }
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The finger that stays goes on dragging from where it is.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    mLastX = event.getX(keep);
                    mLastY = event.getY(keep);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        moveFrame((event.getX() - mLastX) / mScale, (event.getY() - mLastY) / mScale);
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) {
                return;
            }
            mScale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
            float left = (getWidth() - mBitmap.getWidth() * mScale) / 2;
            float top = (getHeight() - mBitmap.getHeight() * mScale) / 2;
            mImageRect.set(left, top, left + mBitmap.getWidth() * mScale, top + mBitmap.getHeight() * mScale);
            mFrameRect.set(left + mCrop.left * mScale, top + mCrop.top * mScale,
                    left + mCrop.right * mScale, top + mCrop.bottom * mScale);
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrameRect.top, mMaskPaint);
            canvas.drawRect(mImageRect.left, mFrameRect.bottom, mImageRect.right, mImageRect.bottom, mMaskPaint);
            canvas.drawRect(mImageRect.left, mFrameRect.top, mFrameRect.left, mFrameRect.bottom, mMaskPaint);
            canvas.drawRect(mFrameRect.right, mFrameRect.top, mImageRect.right, mFrameRect.bottom, mMaskPaint);
            canvas.drawRect(mFrameRect, mFramePaint);
        }
    }
}
