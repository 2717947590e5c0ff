/*
 * Shows the signed-in user's profile and a grid of action buttons. a(Activity) keeps the host as a
 * MainActivity and loads the locally stored PersonBean for the session's user id.
 * a(LayoutInflater, ...) inflates the layout, wires the buttons to onClick through bindViews, and
 * fills the views from that stored copy. loadPersonInfo asks UserApi for fresh data with a
 * PersonInfoCallback; it runs on onSwitchBack, and in s() when o() is true.
 */
package com.quarera.lalala.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.AboutActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.MyGroupActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.SimpleDocListActivity;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.logic.UserApi;
import com.quarera.lalala.logic.UserSession;
import com.quarera.log.AppLog;
import com.quarera.utils.BackgroundTask;
import com.quarera.utils.DateUtils;
import com.quarera.utils.NavUtils;

public class PersonalFragment extends MainAbsFragment implements View.OnClickListener {

	/**
	 * Context for DB reads, API calls, starting activities and logout.
	 */
	MainActivity activity;
	private View rootView;
	private View headerView;
	private ImageView avatarView;

	private ImageView sexIcon;
	private TextView registerTimeView;
	private TextView nameView;
	private TextView birthdayView;
	private TextView followView;
	private TextView fansView;
	private TextView niceNumView;

	/**
	 * updatePersonViews leaves every view untouched while this is null.
	 */
	PersonBean person;
	
	@Override
	public void a(Activity a) {
		super.a(a);
		this.activity = (MainActivity) a;
		// Read before the views exist, so bindViews can fill the screen at once without waiting
		// for the network.
		person = PersonBean.readFromDB(activity, UserSession.getUserId(activity));
	}

    private void loadPersonInfo(){
    	UserApi.requestPersonInfo(this.activity, new PersonInfoCallback(this));
    }
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_account, null);
		TextView topTitle = (TextView)rootView.findViewById(R.id.top_title);
		ImageView topLeftIcon = (ImageView)rootView.findViewById(R.id.left_icon);
		topTitle.setText(R.string.title_me);
		topLeftIcon.setVisibility(View.VISIBLE);
		topLeftIcon.setImageResource(R.drawable.btn_back);
		// The layout carries its own title bar, so its back icon needs its own listener.
		topLeftIcon.setOnClickListener(new PersonalBackClickListener(this));
		bindViews();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Branches on raw numeric view ids that must match those registered in bindViews; a
		// registered id with no matching branch does nothing when clicked.
		int vid = v.getId();
		if(vid == 2131427673){
			Intent intent = new Intent(activity, SimpleDocListActivity.class);
			// The same list activity is opened here and below, told apart only by extra_type 2 or
			// 1.
			intent.putExtra("extra_type", 2);
			activity.startActivity(intent);
		}else if(vid == 2131427681){
			Intent intent = new Intent(activity, MyGroupActivity.class);
			intent.putExtra("extra_type", 2);
			activity.startActivity(intent);
		}else if(vid == 2131427687){
			NavUtils.navigate(activity);
		}else if(vid == 2131427691) {
			NavUtils.startActivity(activity, AboutActivity.class);
		}else if(vid == 2131427692){
			logout();
		}else if(vid == 2131427676){
			Intent intent = new Intent(activity, SimpleDocListActivity.class);
			intent.putExtra("extra_type", 1);
			activity.startActivity(intent);
		}else if(vid == 2131427690){
			new BackgroundTask(activity, new PersonalTaskCallback(this), null).execute();
		}
	}

	/**
	 * Clears the session, then finishes the host and starts a fresh MainActivity from it; finish
	 * only schedules the close, so the host still works as the start context.
	 */
	private void logout(){
		UserSession.logout(activity);
		activity.finish();
		NavUtils.startActivity(activity, MainActivity.class);
	}

	private void bindViews() {
		headerView = rootView.findViewById(R.id.header_container);
		
		avatarView = (ImageView) rootView.findViewById(R.id.avatar_right);
		sexIcon = (ImageView) rootView.findViewById(R.id.icon_sex);
		registerTimeView = (TextView) rootView.findViewById(R.id.register_date);
		nameView = (TextView) rootView.findViewById(R.id.name);
		birthdayView = (TextView) rootView.findViewById(R.id.birthday);
		followView = (TextView) rootView.findViewById(R.id.follow_count);
		fansView = (TextView) rootView.findViewById(R.id.fans_count);
		niceNumView = (TextView) rootView.findViewById(R.id.nice_num);

		// Every id here must exist in fragment_account, or setting its listener fails on a null
		// view.
		int[] btnIds = new int[]{
				2131427681,
				2131427687,
				2131427678,
				2131427673,
				R.id.avatar_right,
				2131427685,
				2131427692,
				2131427676,
				2131427691,
				2131427690
		};
		for(int id : btnIds){
			rootView.findViewById(id).setOnClickListener(this);
		}
		
		// Must run after the findViewById calls above, since it writes into those views.
		updatePersonViews();
	}

	/**
	 * Dates go through DateUtils.formatDate, and nice_num is shown as its decimal string, so 12
	 * becomes "12".
	 */
	final void updatePersonViews() {
		if(person != null){
			if(person.icon != null){
				person.icon.loadAvatar(avatarView);
			}else{
				AppLog.log("PersonalFragment", "user no icon");
			}
			nameView.setText(person.name);
			birthdayView.setText(DateUtils.formatDate(person.birthday));
			registerTimeView.setText(DateUtils.formatDate(person.register_time));
			niceNumView.setText(person.nice_num + "");
			// "F" or "M" picks the icon; any other value, null included, hides it, and the
			// constant-first equals needs no null check.
			if("F".equals(person.sex_str)){
				sexIcon.setImageResource(R.drawable.account_female);
				sexIcon.setVisibility(View.VISIBLE);
			}else if("M".equals(person.sex_str)){
				sexIcon.setImageResource(R.drawable.account_male);
				sexIcon.setVisibility(View.VISIBLE);
			}else{
				sexIcon.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onSwitchBack() {
		// Refetches from the server each time the fragment is switched back to.
		loadPersonInfo();
	}
	
	@Override
	public void s() {
		super.s();
		// Fetches only when o() is true, otherwise it just logs.
		if(o()){
			loadPersonInfo();
		}else{
			AppLog.log("PersonalFragment", "onResume but not visible");
		}
	}

	
	@Override
	public boolean onBackPressed() {
		// Never consumes back, so AccountActivity always falls through to its default handling.
		return false;
	}
	
}
