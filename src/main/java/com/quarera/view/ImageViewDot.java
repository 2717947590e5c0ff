/*
 * An ImageView that can paint a filled circle over the top-right corner of its image. The dot's
 * radius and color come from a style resource, and showDot and dismissDot switch the circle on or
 * off and request a redraw.
 */
package com.quarera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quarera.utils.R;

public class ImageViewDot extends ImageView {
	private boolean mShowDot = false;
	private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDotX = -20, mDotY = -20, mRadius = 9;
	
	public ImageViewDot(Context context) {
		super(context);
		init();
	}

	public ImageViewDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Values come from the fixed R.style.ImageViewDot, not from layout attributes, so every
		// instance draws the same dot; the radius defaults to 10 px and the color to 0.
		TypedArray a = getContext().obtainStyledAttributes(R.style.ImageViewDot,
				R.styleable.ImageViewDot);
		mRadius = a.getDimensionPixelSize(R.styleable.ImageViewDot_dotRadius, 10);
		mDotPaint.setColor(a.getColor(R.styleable.ImageViewDot_dotColor, 0));
		mDotPaint.setStyle(Paint.Style.FILL);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShowDot) {
			// With a width of 100 and a radius of 10, the center is at (90, 10), so the circle
			// touches the top and right edges.
			mDotX = getWidth() - mRadius;
			mDotY = mRadius;
			canvas.drawCircle(mDotX, mDotY, mRadius, mDotPaint);
		}
	}
	
	public void showDot(boolean showDot) {
		mShowDot = showDot;
		invalidate();
	}
	
	public void dismissDot() {
		mShowDot = false;
		mDotX = -20;
		mDotY = -20;
		invalidate();
	}

}
