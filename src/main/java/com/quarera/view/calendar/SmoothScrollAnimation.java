package com.quarera.view.calendar;

import android.view.View;
import android.view.animation.Animation;

/**
 * Scrolls a view to a target offset on a background thread, posting one step to the view's thread
 * every SETP_DURATION ms.
 */
public class SmoothScrollAnimation {
    private static final String TAG = "SmoothScrollAnimation";
    
    private View mView;
    private int mToY;
    private Animation.AnimationListener mListener;
    private long mDuration;
    private int mVelocity;
    private int mToX;
    
    public void initAnimationArgus(View view, int xTo, int yTo, Animation.AnimationListener listener) {
        mView = view;
        mToY = yTo;
        mToX = xTo;
        mListener = listener;
        
        // The distance is the larger of the two axis gaps, because both axes move the same amount
        // per step.
        int scrollDis = Math.max(Math.abs(mToX - mView.getScrollX()), Math.abs(mToY - mView.getScrollY()));
        // switch to the fast velocity when the normal one would take longer than 120 ms
        if ((scrollDis / VELOCITY) * SETP_DURATION > 120) {
            
            mVelocity = VELOCITY_FAST;
            // This uses integer division. A 300 px gap takes 300/60 = 5 steps, or 75 ms. At the
            // normal speed it would take 150 ms.
            mDuration = (scrollDis / mVelocity) * SETP_DURATION;
        } else {
            mVelocity = VELOCITY;
            mDuration = (scrollDis / mVelocity) * SETP_DURATION;
        }
    }
    private static final int SETP_DURATION = 15;
    private static final int VELOCITY = 30;
    private static final int VELOCITY_FAST = 60;
    
    public long getDuration() {
        return mDuration;
    }
    
    public void startAnimation() {
        new Thread(new Runnable() {
            private int fx;
            private int fy;

            @Override
            public void run() {
                
                if (mListener != null){
                    // Called with null, on the worker thread.
                    mListener.onAnimationStart(null);
                }
                // Each step moves at most mVelocity along each axis from the step before and is
                // clamped, so the scroll never overshoots the target and the loop ends there even
                // when the view does not follow.
                fx = mView.getScrollX();
                fy = mView.getScrollY();
                while (fx != mToX || fy != mToY) {
                    
                    if (mToX > fx) {
                        fx = Math.min(fx + mVelocity, mToX);
                    } else {
                        fx = Math.max(fx - mVelocity, mToX);
                    }
                    
                    if (mToY > fy) {
                        
                        fy = Math.min(fy + mVelocity, mToY);
                    } else {
                        
                        fy = Math.max(fy - mVelocity, mToY);
                    }
                    
                    // Each posted step keeps its own position, as the worker moves on meanwhile.
                    final int x = fx, y = fy;
                    mView.post(new Runnable() {

                        @Override
                        public void run() {
                            mView.scrollTo(x, y);
                        }
                    });

                    try {
                        Thread.sleep(SETP_DURATION);
                    } catch (InterruptedException e) {
                    }
                }
                
                if (mListener != null){
                    // onAnimationEnd is posted, so it runs on the view's thread after the last
                    // queued scroll step.
                    mView.post(new Runnable() {

                        @Override
                        public void run() {
                            mListener.onAnimationEnd(null);
                        }
                    });
                }
            }
        }).start();
    }
}
