/*
 * Base for the main screen's tab fragments: it keeps the host MainActivity, declares the switch,
 * hide and type hooks, and provides a factory mapping each TYPE constant to a new fragment.
 */
package com.quarera.lalala.fragment;

import android.app.Activity;

import com.quarera.lalala.MainActivity;
import com.quarera.view.calendar.MiCalenderFragment;

public abstract class MainAbsFragment extends BaseFragment {

    // fragments类型
    public static final int TYPE_CLASS = 0;// 教室
    public static final int TYPE_CALENDAR = 1;// 日历
    public static final int TYPE_GROUP = 2;// 组
    public static final int TYPE_PERSONAL = 3;// 个人中心
    public static final int TYPE_GALGAME = 4;// galgame

    /**
     * Counts the five TYPE values 0 to 4 and bounds createFragments.
     */
    public static final int SIZE_FRAGMENTS = 5;
    public static final int SIZE_BOTTOM_FRAGMENTS = 4;
    
    // 当前activity
    protected MainActivity mActivity;
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity)activity;
	}

    // 切换
    public abstract void onSwitchToThis();

    
    public abstract void onHideThis();

    public abstract int getType();

    /**
     * 创建各界面的fragment
     */
    public static MainAbsFragment createFragments(int type) {
        MainAbsFragment fragment = null;
        // Out-of-range types such as -1 or 5 return null.
        if (type < 0 || type >= SIZE_FRAGMENTS) {
            return null;
        }
        switch (type) {
            case TYPE_CLASS:
                fragment = new NewClassFragment();
                break;
            case TYPE_CALENDAR:
                fragment = new MiCalenderFragment();
                break;
            case TYPE_GROUP:
                fragment = new GroupFragment();
                break;
            case TYPE_PERSONAL:
                fragment = new PersonalCenterFragment();
                break;
            case TYPE_GALGAME:
            	fragment = new GalFragment();
            	break;
            default:
        }
        if (fragment!=null) {
            fragment.setRetainInstance(false);
		}
        return fragment;
    }
}
