/*
 * A compound button that inflates a layout holding an ImageViewDot and a TextView label, then sets
 * them up from XML attributes: tip text, label visibility, text color, toast offsets and icon.
 * refreshVisiable shows the label only when the show flag is set and the text is non-empty, and it
 * runs again after each tip-text change. A long press shows the tip text as a toast above or below
 * the button once enableToast(true) is called. dispatchTouchEvent blocks all touch input after
 * disEnableTouch.
 */
package com.quarera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarera.utils.R;

/**
 * 视图，上方为圆形图片。下方为文字
 */
public class ImageTextButton extends LinearLayout implements View.OnLongClickListener {
    /**
     * 文本
     */
    private String mTipText;
    /**
     * White counts as "not set": only a non-white color is applied to the label.
     */
    private int mTextColor;

    private TextView mTextView;
    /**
     * 是否会显示标签
     */
    private boolean mIsShowText = false;
    /**
     * 是否接受触屏事件，当不接受触屏事件时，button的所有事件都将不受理。
     */
    private boolean mIsAcceptTouchEvent;
    /**
     * 是否开启tips 提示功能
     */
    private boolean mEnableToast = false;

    /**
     * 图片视图
     */
    private ImageViewDot mImageView;
    /**
     * The constructor replaces both defaults with attribute values, which default to 10 px.
     */
    private int mBottomOffset = 120;
    private int mTopOffset = 60;// 在有文本提示的时候，顶部会有文本.距离顶部一定距离

    /**
     * 重定义长期按下事件，在事件中触发tip信息
     */
    @Override
    public boolean onLongClick(View v) {
        // 如果不开启toast 开关
        if (!mEnableToast || mTipText == null || mTipText.equals("")){
            // Returning true consumes the long press even when no toast is shown.
            return true;
        }

        // 如果视图的中心位置大于y轴的二分之一则弹框显示长度，否则定位到按钮下方。
        int[] location = new int[2];
        v.getLocationInWindow(location);
        // This call overwrites the values from the line above, so location ends up in screen
        // coordinates.
        v.getLocationOnScreen(location);
        WindowManager wm = (WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        Toast toast = Toast.makeText(this.getContext(), mTipText,
                Toast.LENGTH_SHORT);
        // If the screen is 1920 px tall and the button's top is at 1200, which is past 960, the
        // toast goes to y = 1200 - mBottomOffset; with the top at 400, it goes to y = 400 +
        // mTopOffset.
        if (location[1] > outMetrics.heightPixels / 2) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1]-mBottomOffset);
        } else {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,location[1] + mTopOffset);
        }

        toast.show();
        return true;
    }

    @SuppressWarnings("unused")
    public ImageTextButton(Context context) {
        this(context,null);
    }

    public ImageTextButton(Context context,AttributeSet attrs) {
        super(context,attrs);

        mIsAcceptTouchEvent = true;
        initView(context);

        // 设置文本内容
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ImageTextButton,0,0);
        mTipText = ta.getString(R.styleable.ImageTextButton_tipText);
        mIsShowText = ta.getBoolean(R.styleable.ImageTextButton_showTip,false);
        mTextColor = ta.getColor(R.styleable.ImageTextButton_itbTextColor,Color.WHITE);
        // 获取提示的顶部和底部偏移
        mBottomOffset = ta.getDimensionPixelSize(R.styleable.ImageTextButton_itbTipBottomOffset,10);
        mTopOffset = ta.getDimensionPixelSize(R.styleable.ImageTextButton_itbTipTopOffset,10);

        // 获取图片id
        int imgId = ta.getResourceId(R.styleable.ImageTextButton_tipIcon,0);
        // The array must not be read after recycle, so every value is taken first.
        ta.recycle();// 回收。

        // An id of 0 means no icon was given, so the layout's own image stays.
        if(imgId != 0){// 设置图片资源
            mImageView.setImageResource(imgId);
        }

        // Must come after initView and the attribute reads, because it uses mTextView, mIsShowText
        // and mTextColor.
        refreshVisiable();
        // 设置监听。
        setOnLongClickListener(this);
    }

    /**
     * 视图初始化
     *
     * @param context
     *            上下文
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views its children, which findViewById below
        // relies on.
        inflater.inflate(R.layout.util_view_image_text_button, this, true);

        mTextView = (TextView) findViewById(R.id.widget_textview);
        mImageView = (ImageViewDot) findViewById(R.id.widget_imageview);
    }

    /**
     * 无触屏事件
     */
    public void disEnableTouch(){
        mIsAcceptTouchEvent = false;
    }

    /**
     * 设置文本
     *
     * @param tipText
     */
    public void setTipText(String tipText) {
        this.mTipText = tipText;

        // With the show flag off the label stays hidden, but the new text is still used for the
        // long-press toast.
        refreshVisiable();
    }

    /**
     * 设置文本
     *
     * @param resId
     */
    public void setTipText(int resId) {
        this.mTipText = this.getResources().getString(resId);
        refreshVisiable();
    }

    /**
     * 刷新visibility
     */
    private void refreshVisiable() {
        if (this.mIsShowText && !TextUtils.isEmpty(mTipText)) {
            this.mTextView.setVisibility(View.VISIBLE);
            this.mTextView.setText(mTipText);

            if (mTextColor != Color.WHITE){
                this.mTextView.setTextColor(mTextColor);
            }
        } else {
            this.mTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置图片资源
     *
     * @param resid
     *            id
     */
    public void setImageResource(int resid) {
        mImageView.setImageResource(resid);
    }

    /**
     * 显示圆点
     * @param show
     */
    public void showDot(boolean show){
        mImageView.showDot(show);
    }

    /**
     * Selected状态
     * @param select
     */
    public void setDotSelected(boolean select) {
        mImageView.setSelected(select);

    }

    public void dismissDot() {
        mImageView.dismissDot();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mIsAcceptTouchEvent) {
            // The result from super is ignored, so while touch is accepted every event counts as
            // handled.
            super.dispatchTouchEvent(event);
        }
        // When touch is refused, false hands each event back to the parent.
        return mIsAcceptTouchEvent;
    }

    /**
     * 设置文字的颜色
     * @param colorValue
     */
    public void setTextColor(int colorValue) {
        // The color is not saved in mTextColor, so a later refreshVisiable replaces it whenever
        // mTextColor is not white.
        mTextView.setTextColor(colorValue);
    }

    /**
     * The long-press toast is off until this is called with true.
     */
    public void enableToast(boolean enable) {
        mEnableToast = enable;
    }
}
