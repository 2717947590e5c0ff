/*
 * A ScrollView that caps its own height. Before each layout it compares its first child's current
 * height with a pixel limit, 300 by default or set with setMaxHeightPx. It then sets its layout
 * height to that limit or to wrap-content; a limit of zero or less turns this off.
 */
package com.quarera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.quarera.log.LogUtils;

public class AdaptScrollView extends ScrollView {
    private static final String TAG = "AdaptScrollView";
    private int mMaxHeight = 300;

    public AdaptScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 重新定义高度
     * @param maxHeight
     */
    public void setMaxHeightPx(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mMaxHeight > 0) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            // A child must exist. With a 300 limit, a child 450 tall makes this view 300 tall and
            // scrollable, and a child 200 tall lets it wrap to 200.
            int height = this.getChildAt(0).getHeight();
            if (height > mMaxHeight) {
                params.height = mMaxHeight;
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            this.setLayoutParams(params);

            LogUtils.LOGD(TAG,"onLayout: " + mMaxHeight + ", height = " + height);
        }

        super.onLayout(changed, l, t, r, b);
    }
}
