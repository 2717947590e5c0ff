package com.quarera.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds one view animation in a chain: a translate or scale, then its duration, interpolator
 * and fill, then starts it on a view. Each tanslateAnimation/scaleAnimation call starts a new
 * animation, so one instance can be reused.
 */
public class AnimationUtil {
    private Animation mAnimation;

    /** Moves by pixels, from (fromX, fromY) to (toX, toY) relative to the view's place. */
    public AnimationUtil tanslateAnimation(float fromX, float toX, float fromY, float toY) {
        mAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        return this;
    }

    public AnimationUtil scaleAnimation(float fromX, float toX, float fromY, float toY,
            int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        mAnimation = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        return this;
    }

    public AnimationUtil setDuration(long durationMillis) {
        mAnimation.setDuration(durationMillis);
        return this;
    }

    public AnimationUtil setLinearInterpolator() {
        mAnimation.setInterpolator(new LinearInterpolator());
        return this;
    }

    public AnimationUtil setFillAfter(boolean fillAfter) {
        mAnimation.setFillAfter(fillAfter);
        return this;
    }

    public void startAnimation(View view) {
        view.startAnimation(mAnimation);
    }
}
