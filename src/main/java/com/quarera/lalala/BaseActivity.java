/*
 * Base activity that locks every screen to portrait, logs each lifecycle callback with the
 * subclass's simple name, and reports each pause and resume to the Umeng analytics and JPush SDKs.
 * Subclasses may call initNormalActionBar to replace the support action bar's content with a
 * custom layout and fill the protected view fields. Those fields stay null until that call
 * succeeds.
 */
package com.quarera.lalala;

import static com.quarera.log.LogUtils.LOGD;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends ActionBarActivity {

    private static final String TAG = "BaseActivity";

    public static final String EXTRA_KEY_DBID = "dbid";
    public static final String EXTRA_KEY_UUID = "uuid";

    protected TextView mTvTitle;
    protected TextView mTvMenu1;
    protected ImageView mIvMenu1;
    protected ImageView mIvMenu2;
    @SuppressWarnings("unused")
	protected View mViewSep;

    protected ActionBar mActionBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGD(TAG, getClass().getSimpleName() + " onActivityResult() ");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, getClass().getSimpleName() + " onCreate() ");
        super.onCreate(savedInstanceState);
        // Applies to every subclass and runs after super.onCreate, so no subclass needs to declare
        // the orientation itself.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, getClass().getSimpleName() + " onDestroy() ");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGD(TAG, getClass().getSimpleName() + " onPause() ");
        // MobclickAgent and JPush are told of every pause here and every resume below, so
        // subclasses that override onPause or onResume must call super to keep those calls paired.
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGD(TAG, getClass().getSimpleName() + " onResume() ");
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    protected void onStart() {
        LOGD(TAG, getClass().getSimpleName() + " onStart() ");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LOGD(TAG, getClass().getSimpleName() + " onStop() ");
        super.onStop();
    }

    /**
     * Returns false and leaves all view fields null when the activity has no support action bar,
     * for example under a theme without one. Otherwise it installs the custom bar and returns
     * true.
     */
    protected boolean initNormalActionBar() {
        boolean success = false;

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            // Passing only DISPLAY_SHOW_CUSTOM turns off the default title, home and logo display,
            // leaving just the custom view.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setDisplayShowCustomEnabled(true);
            // The view is inflated with no parent, so the MATCH_PARENT params given to
            // setCustomView set its size.
            View view = LayoutInflater.from(this).inflate(R.layout.pnl_actionbar_normal, null, false);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mActionBar.setCustomView(view, layoutParams);
            mActionBar.setTitle("");
            mActionBar.getCustomView().setBackground(getResources().getDrawable(R.drawable.bg_actionbar));
            mTvTitle = (TextView) view.findViewById(R.id.tv_title);
            mIvMenu1 = (ImageView) view.findViewById(R.id.iv_menu_1);
            mIvMenu2 = (ImageView) view.findViewById(R.id.iv_menu_2);
            mTvMenu1 = (TextView) view.findViewById(R.id.tv_menu_1);
            mViewSep = view.findViewById(R.id.view_actionbar_sep);
            // The back icon behaves like the system back key by delegating to onBackPressed.
            view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            success = true;
        }
        return success;
    }
}
