/*
 * Sets up the account screen with a title bar whose back icon goes through onBackPressed. It also
 * looks up the embedded PersonalFragment, which gets first refusal on back presses before the
 * default handling runs.
 */
package com.quarera.lalala;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quarera.lalala.fragment.PersonalFragment;

public class AccountActivity extends BaseActivity {

	private PersonalFragment personalFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		initTitleBar();
		titleView.setText(R.string.title_me);
		leftIcon.setVisibility(View.VISIBLE);
		leftIcon.setImageResource(R.drawable.btn_back);
		leftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Kept so onBackPressed can ask the fragment first; the cast assumes this id holds a
		// PersonalFragment.
		personalFragment = (PersonalFragment) f().a(R.id.account_fragment);
	}
	
	@Override
	public void onBackPressed() {
		if(!personalFragment.onBackPressed()){//not handled
			super.onBackPressed();
		}
	}
	
}
