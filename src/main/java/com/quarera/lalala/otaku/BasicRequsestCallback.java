/*
 * Base class for request callbacks: it forwards each of the four ReqResultCallback events to an
 * optional wrapped callback, and on onFinish it also hides an optional loading view. Subclasses
 * override the events they need, and calling super keeps the forwarding. Overriding an event
 * without calling super stops it from reaching the wrapped callback.
 */
package com.quarera.lalala.otaku;

import android.view.View;

public abstract  class BasicRequsestCallback implements OtakuBasic.ReqResultCallback {
    
    private OtakuBasic.ReqResultCallback mWrapper=null;
	private View mViewEmptyLoading;
    public BasicRequsestCallback() {
        mWrapper=null;
    }

   /**
    * This constructor leaves mWrapper null, so the only effect is hiding the view.
    */
   public BasicRequsestCallback(View empty) {
	   mViewEmptyLoading=empty;
    }

    public BasicRequsestCallback(OtakuBasic.ReqResultCallback callback) {
        mWrapper=callback;
    }
    
    public BasicRequsestCallback(OtakuBasic.ReqResultCallback callback,View empty) {
        mWrapper=callback;
        mViewEmptyLoading=empty;
    }

    
    @Override
    public void onSuccess(String userfulData) {
        if (mWrapper!=null){
            mWrapper.onSuccess(userfulData);
        }
    }

    @Override
    public void onFail(String errorId) {
        if (mWrapper!=null){
            mWrapper.onFail(errorId);
        }
    }

    @Override
    public void onFinish() {
        if (mWrapper!=null){
            mWrapper.onFinish();
        }
        // The view is hidden after the wrapped onFinish, whether the request succeeded or failed.
        if(mViewEmptyLoading!=null) {
            mViewEmptyLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        if (mWrapper!=null){
            mWrapper.onStart();
        }
    }
}
