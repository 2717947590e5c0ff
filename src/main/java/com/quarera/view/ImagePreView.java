/*
 * Wraps one ScaleView, created in the constructor and sized to fill the frame. Callers reach it
 * through getImageView.
 */
package com.quarera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quarera.view.scaleimage.ScaleView;

/**
 * One page of the image preview: a zoomable picture filling the page.
 */
public class ImagePreView extends FrameLayout {
    private ScaleView mImageView;

    public ImagePreView(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor delegates here, so both paths create the ScaleView.
     */
    public ImagePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ScaleView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ScaleView getImageView() {
        return mImageView;
    }
}
