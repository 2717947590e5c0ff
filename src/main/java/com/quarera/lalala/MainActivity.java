/*
 * Hosts the app's tab screens as fragments: four bottom buttons swap the fragment shown in one
 * container, while a separate gal fragment lives in its own container and is shown only together
 * with the class tab. loadFragment creates fragments lazily into mFragments, hiding the current
 * one and showing or adding the chosen one in a single transaction, so later switches reuse the
 * same instances. onCreate first removes fragments the manager restored, opens the tab asked for
 * by intent extras, and for logged-in users may open the actor dialog, which reports back through
 * onAfterSelect, and starts the notification service.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quarera.lalala.fragment.GalFragment;
import com.quarera.lalala.fragment.MainAbsFragment;
import com.quarera.lalala.fragment.NewClassFragment;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.galgame.SelectActorDialog;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.VersionControl;
import com.quarera.lalala.service.NotificationService;
import com.quarera.log.LogUtils;
import com.quarera.utils.PreferenceHelper;
import com.quarera.utils.ViewUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener
,SelectActorDialog.ActerSelectFinishListener{

  private static final String TAG = "MainActivity";

  /**
   * Each loadFragment call begins and commits its own transaction here.
   */
  private FragmentTransaction mTransaction ;
  private MainAbsFragment mCurrentFragment ;
  /**
   * Set only when the class tab first creates the gal fragment; onBackPressed gives it the first
   * chance to consume a back press.
   */
  private MainAbsFragment mGalFragment ;
  /**
   * Time in milliseconds of the last back press nobody consumed; 0 until the first one.
   */
  private long mLastBackTime = 0l;
  /**
   * Indexed by fragment type, so a slot index equals the type passed to loadFragment.
   */
  private View[] mBottomViews = new View[MainAbsFragment.SIZE_BOTTOM_FRAGMENTS];
  private MainAbsFragment[] mFragments = new MainAbsFragment[MainAbsFragment.SIZE_FRAGMENTS];//5 fragments

  private SelectActorDialog mActorDialog;

  public static final String EXTRA_KEY_TO_ACCOUNT_CENTER = "account_helper";
  public static final String EXTRA_KEY_TO_SCHEDULE_MINE = "to_schedule_mine";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_main);
    // Fragments restored by the manager from an earlier instance must go before any tab is added,
    // or they would stack over the new ones.
    initClear();
    initViews();
    // With no current fragment, loadFragment takes the add path for the first tab.
    mCurrentFragment = null ;
    boolean go2Account = getIntent().getBooleanExtra(EXTRA_KEY_TO_ACCOUNT_CENTER, false);
    boolean go2Schedule = getIntent().getBooleanExtra(EXTRA_KEY_TO_SCHEDULE_MINE, false);
    if(go2Account){
      loadFragment(MainAbsFragment.TYPE_PERSONAL);
    }else if(go2Schedule){
      loadFragment(MainAbsFragment.TYPE_CALENDAR);
    }else {
      loadFragment(MainAbsFragment.TYPE_CLASS);// start from class fragment
    }

    // The actor dialog opens only for a logged-in user who has not chosen an actor yet.
    if(!PreferenceHelper.hasSelectActor(this) && AccountHelper.isLogin(this)) {
      selectActor();
    }

    if(AccountHelper.isLogin(this)){
      startService(new Intent(this, NotificationService.class));
    }
  }


  /**
   * Commits only when at least one fragment was removed.
   */
  private void initClear(){
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ts = fm.beginTransaction();
    boolean removed = false;
    if(fm.getFragments() != null && fm.getFragments().size() > 0){
      for(Fragment fg : fm.getFragments()){
        ts.remove(fg);
       removed = true;
        LogUtils.LOGD(TAG, "initClear remove " + fg);
      }
    }
    if(removed){
      ts.commit();
    }
  }

  public void blurClassBG(){
    if(mFragments[MainAbsFragment.TYPE_CLASS] != null) {
      ((NewClassFragment) mFragments[MainAbsFragment.TYPE_CLASS]).blurBackGroundByAnim();
    }
  }

  /**
   * Returns false while the class fragment does not exist, otherwise whatever the fragment
   * reports.
   */
  public boolean normalClassBG(){
    return mFragments[MainAbsFragment.TYPE_CLASS] != null ? ((NewClassFragment)mFragments[MainAbsFragment.TYPE_CLASS]).normalBackGroundByAnim() : false;
  }

  public void normalClassBGNoAnim(){
    if(mFragments[MainAbsFragment.TYPE_CLASS] != null) {
      ((NewClassFragment)mFragments[MainAbsFragment.TYPE_CLASS]).normalBackGroundNoAnim();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    LogUtils.LOGD(TAG, "onSaveInstanceState");
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // An empty Bundle goes to the superclass instead of the saved one, so saved view states are
    // not applied.
    super.onRestoreInstanceState(new Bundle());
    LogUtils.LOGD(TAG, "onRestoreInstanceState");
  }


  /**
   * The listener is attached before the dialog is shown so a selection reaches onAfterSelect.
   */
  private void selectActor(){
    mActorDialog = new SelectActorDialog(this);
    mActorDialog.creaeteDialog();
    mActorDialog.setAfterConfrimListener(this);
    mActorDialog.showDialog();
  }


  private void changeActor(){//must after first create gal fragment
    // Does nothing while the gal slot is still empty.
    if(mFragments[MainAbsFragment.TYPE_GALGAME] != null){
      ((GalFragment)mFragments[MainAbsFragment.TYPE_GALGAME]).changeActor();
    }
  }

  /**
   * Bottom buttons are handled first; the switch has no cases, so any other id is ignored.
   */
  @Override public void onClick(View v) {//delegate click of child fragment
    boolean res = clickBottomBtns(v);
    if(!res) {
      switch (v.getId()) {
      }
    }
  }

  /*
  * 0:class
  * 1:schedule
  * 2:group
  * 3:personal
  * 4:gal
   */
  private void loadFragment(int type) {
    // Types outside 0..SIZE_FRAGMENTS-1 are ignored without a transaction.
    if(type >= 0 && type < MainAbsFragment.SIZE_FRAGMENTS) {
      mTransaction = getSupportFragmentManager().beginTransaction();
      // Choosing the tab already shown just shows it again, and the class tab also starts
      // refreshing.
      if ((mCurrentFragment != null) && (mCurrentFragment == mFragments[type])) {//if current fragment == clicked fragment, show
        LogUtils.LOGD(TAG, "current fragment same as click fragment, show");
        if(mCurrentFragment == mFragments[MainAbsFragment.TYPE_CLASS]){
          ((NewClassFragment)mCurrentFragment).setRefreshing();
        }
        mTransaction.show(mCurrentFragment);
      } else {//hide current and show clicked
        if (mCurrentFragment != null) {
          mTransaction.hide(mCurrentFragment);
        }
        if (mFragments[type] == null) {
          mFragments[type] = MainAbsFragment.createFragments(type);
          mTransaction.add(R.id.frame_fragment, mFragments[type]);
        } else {
          mTransaction.show(mFragments[type]);
          mFragments[type].onSwitchToThis();
        }
        mCurrentFragment = mFragments[type];
        // Selecting the gal type leaves the bottom buttons' selection as it was.
        if (type != MainAbsFragment.TYPE_GALGAME) {
          updateAllBottomSelected(type);
        }

        // The gal fragment accompanies only the class tab: shown (or created in its own container
        // the first time) with it, and hidden with onHideThis for every other tab.
        if (type == MainAbsFragment.TYPE_CLASS) {
          if (mFragments[MainAbsFragment.TYPE_GALGAME] != null) {
            mTransaction.show(mFragments[MainAbsFragment.TYPE_GALGAME]);
            mFragments[MainAbsFragment.TYPE_GALGAME].onSwitchToThis();
          } else {
            mFragments[MainAbsFragment.TYPE_GALGAME] = MainAbsFragment.createFragments(MainAbsFragment.TYPE_GALGAME);
            mGalFragment = mFragments[MainAbsFragment.TYPE_GALGAME];
            mTransaction.add(R.id.frame_fragment_gal, mFragments[MainAbsFragment.TYPE_GALGAME]);
          }
        } else {
          if (mFragments[MainAbsFragment.TYPE_GALGAME] != null) {
            mTransaction.hide(mFragments[MainAbsFragment.TYPE_GALGAME]);
            mFragments[MainAbsFragment.TYPE_GALGAME].onHideThis();
          }
        }
      }

      mTransaction.commit();
    }
  }


  /**
   * Because mBottomViews is indexed by type, the matching index i is the type to load; every slot
   * must be filled by initViews since each one is dereferenced.
   */
  private boolean clickBottomBtns(View view) {
    boolean res = false ;
    if(view != null){
      for(int i = 0 ;i < mBottomViews.length ; i++){
        if(view.getId() == mBottomViews[i].getId()){
          loadFragment(i);
          res = true;
          break;
        }
      }
    }
    return res ;
  }


  /*
  *  0:class
  *  1:schedule
  *  2:group
  *  3:personal
   */
  private void updateAllBottomSelected(int type) {
    // For example type 2 marks only slot 2 as selected and clears the other three.
    for (int i = 0; i < MainAbsFragment.SIZE_BOTTOM_FRAGMENTS ; i++) {
      mBottomViews[i].setSelected(i == type);
    }
  }

  /**
   * The id list and the slot assignments name the same four buttons, so each clickable button also
   * has a slot for clickBottomBtns to match.
   */
  private void initViews() {
   int[] ids = new int[]{
      R.id.tv_bottom_personal,
      R.id.tv_bottom_class,
      R.id.tv_bottom_group,
      R.id.tv_bottom_schedule
   };
    mBottomViews[MainAbsFragment.TYPE_CLASS] = findViewById(R.id.tv_bottom_class);
    mBottomViews[MainAbsFragment.TYPE_CALENDAR] = findViewById(R.id.tv_bottom_schedule);
    mBottomViews[MainAbsFragment.TYPE_PERSONAL] = findViewById(R.id.tv_bottom_personal);
    mBottomViews[MainAbsFragment.TYPE_GROUP] = findViewById(R.id.tv_bottom_group);
    mTransaction = getSupportFragmentManager().beginTransaction() ;
    for(int id : ids){
      findViewById(id).setOnClickListener(this);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Runs on every start, not only the first.
    VersionControl.showUpdateDialog(this, true);
  }

  /**
   * Back goes first to the gal fragment, then to the current tab; if neither consumes it, two
   * presses within 2000 ms exit. Presses at 10000 and 11500 ms: the first shows the toast and
   * stores 10000, the second sees 1500 ≤ 2000 and exits.
   */
  @Override public void onBackPressed() {
    boolean repeated = false;
    // gal fragment only exists once the class tab has been shown
    repeated = mGalFragment != null && mGalFragment.onBackPressed();
    if(!repeated){
      repeated = mCurrentFragment.onBackPressed();
    }
    if(!repeated) {
      long currentTime = System.currentTimeMillis();
      if (currentTime - mLastBackTime > 2000L) {
        ViewUtils.showToast(this, R.string.a_msg_click_twice_to_exit);
        mLastBackTime = currentTime;
      } else {
        try{
          super.onBackPressed();
        }catch (Exception e){
          LogUtils.LOGE(TAG, "onBackPressed() ", e);
        }
      }
    }
  }

  /**
   * The first-start path shows the gal fragment and resets the class background without animation,
   * then clears the first-start flag; the has-selected flag is set every time so onCreate does not
   * reopen the dialog.
   */
  @Override
  public void onAfterSelect() {
    changeActor();
    if(PreferenceHelper.isFirstStart(this) && mFragments[MainAbsFragment.TYPE_GALGAME] != null){
      ((GalFragment)mFragments[MainAbsFragment.TYPE_GALGAME]).showGalNoAnim();
      PreferenceHelper.setFirstStart(this, false);
      if(mFragments[MainAbsFragment.TYPE_CLASS] != null){//class fragment background back to normal
        ((NewClassFragment)mFragments[MainAbsFragment.TYPE_CLASS]).normalBackGroundNoAnim();
      }
    }
    PreferenceHelper.setHasSelectActor(this, true);
  }

  @Override
  protected void onDestroy() {
    //must set static true
    ActorControl.setIsShouldChangeActor(true);
    super.onDestroy();
  }
}
