/*
 * Shows a full-screen dialog where the user swipes through every actor in GalControl's pool and
 * confirms one. creaeteDialog builds the pager, buttons and listeners, and it must run before
 * showDialog, which does nothing while the dialog is null. With three or more actors the pager
 * reports Integer.MAX_VALUE pages and maps each position back to an actor by modulo, so swiping
 * loops. Each actor's normal or detail mode is kept in mIsDetail so rebuilt pages keep it.
 * Confirming stores the nickname through ActorControl, calls the listener, then dismisses.
 */
package com.quarera.lalala.galgame;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quarera.lalala.R;
import com.quarera.lalala.device.AppConfig;
import com.quarera.log.LogUtils;
import com.quarera.utils.PreferenceHelper;
import com.quarera.utils.ViewUtils;
import com.quarera.view.SelectActorView;

import java.util.ArrayList;

public class SelectActorDialog implements SelectActorView.EventListener {
    public static final String TAG = "SelectActorDialog";
    //controls
    private Context mContext;
    private Dialog mDialog;
    private ViewPager mViewPager;
    private Button mBtnSelect;
    private View mViewShadow;
    private View mViewBlack;

    //data
    private ArrayList<String> mImgIds;
    private ArrayList<String> mActorNickName;
    private ActerSelectFinishListener mAfterConfrimListener;


    /**
     * One entry per actor, indexed like the lists; true means that actor's page shows its detail
     * view.
     */
    private boolean[] mIsDetail;

    private RelativeLayout mLlPagerContainer;

    public SelectActorDialog(Context ctx){
        this.mContext=ctx;
    }

    public void creaeteDialog(){
        this.mImgIds=new ArrayList<>();
        this.mActorNickName = new ArrayList<>();

        // With an empty or null pool nothing is built and mDialog stays null.
        if(GalControl.sActorPool!=null && GalControl.sActorPool.size() > 0){

            for(Actor actor: GalControl.sActorPool.values()){
                mImgIds.add(actor.getSelectEmoj());
                mActorNickName.add(actor.getNickName());
            }

            mIsDetail = new boolean[GalControl.sActorPool.size()];

            mDialog=new Dialog(mContext,R.style.DialogSelectActor);
            mDialog.setContentView(R.layout.dialog_select_actor);
            mDialog.setCanceledOnTouchOutside(false);

            mViewPager= (ViewPager) mDialog.findViewById(R.id.pager_select_actor);
            mBtnSelect= (Button) mDialog.findViewById(R.id.btn_select_actor_confirm);
            mLlPagerContainer = (RelativeLayout) mDialog.findViewById(R.id.rl_select_pager_container);
            mViewShadow = mDialog.findViewById(R.id.view_pager_shadow);
            mViewBlack = mDialog.findViewById(R.id.view_pager_black);

            mBtnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the looping pager position to an actor, e.g. with 4 actors item 42
                    // gives 42 % 4 = 2.
                    int index=mViewPager.getCurrentItem()%mImgIds.size();
                    ActorControl.setsSelectActorNickName(mContext, mActorNickName.get(index));
                    if(mAfterConfrimListener!=null){
                        mAfterConfrimListener.onAfterSelect();
                    }
                    mDialog.dismiss();
                }
            });
            mViewPager.setAdapter(new SelectActorPagerAdpager());
            // Keeps up to three pages on each side alive so neighbouring actors stay drawn beside
            // the current one.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setPageMargin(AppConfig.dp2px(10));
            if(mImgIds.size() > 2){
                // Starts ten full rounds in so there are pages to swipe left, e.g. 4 actors with
                // the selected one at index 1 gives 41, and 41 % 4 = 1.
                mViewPager.setCurrentItem(mActorNickName.size()*10+ mActorNickName.indexOf(ActorControl.getsSelectActorNickName()));
            }else{
                // Below three actors the count is finite, so the plain index is used.
                mViewPager.setCurrentItem(mActorNickName.indexOf(ActorControl.getsSelectActorNickName()));
            }
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if(mLlPagerContainer!=null){
                        // The container is redrawn on every scroll frame so whatever it draws
                        // keeps up with the moving pages.
                        mLlPagerContainer.invalidate();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    LogUtils.LOGD("tag","onPageSelected");
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Idle shows the shadow, dragging shows the black overlay; the settling state
                    // leaves both as they are.
                    if(state == ViewPager.SCROLL_STATE_IDLE){
                        mViewShadow.setVisibility(View.VISIBLE);
                        mViewBlack.setVisibility(View.INVISIBLE);
                    }else if(state == ViewPager.SCROLL_STATE_DRAGGING){
                        mViewShadow.setVisibility(View.INVISIBLE);
                        mViewBlack.setVisibility(View.VISIBLE);
                    }
                }
            });
            //屏蔽系统back按键
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Back is swallowed only while no actor has ever been selected; after a
                    // selection, Back goes to the dialog as usual.
                    if(keyCode == KeyEvent.KEYCODE_BACK && !PreferenceHelper.hasSelectActor(mContext)){
                        // Both the key down and the key up are consumed; the warning shows once.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            ViewUtils.showToast(mContext, R.string.a_msg_must_select_actor);
                        }
                        ret = true;
                    }
                    return ret;
                }
            });
        }
    }

    public void showDialog(){
        if(mDialog!=null && !mDialog.isShowing()){
            // If show throws, the error is only logged and the window is still resized below.
            try {
                mDialog.show();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "SelectActorDialog show error");
            }
            //set to full screen
            Window win = mDialog.getWindow();
            // Zero decor padding together with MATCH_PARENT width and height makes the dialog fill
            // the screen.
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            win.setAttributes(lp);
        }
    }

    public void dismiss(){
        if(mDialog!=null && mDialog.isShowing()){
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "SelectActorDialog dismiss error");
            }
        }
    }

    @Override
    public void onDetailClick(int type, SelectActorView actorView) {
        // The actor comes from the pager's current item rather than from the view's tag, and the
        // mode is recorded so instantiateItem rebuilds the page in the same mode.
        int index=mViewPager.getCurrentItem() % mImgIds.size();
        if(type == SelectActorView.MODE_NORMAL){
            mIsDetail[index] = false;
            actorView.setActor(GalControl.sActorPool.get(mActorNickName.get(index)));
        }else{
            mIsDetail[index] = true;
            actorView.setDetail(GalControl.sActorPool.get(mActorNickName.get(index)));
        }
    }

    public void setAfterConfrimListener(ActerSelectFinishListener mAfterConfrimListener) {
        this.mAfterConfrimListener = mAfterConfrimListener;
    }

    @Override
    public void beforeDetailClick(){
        // The shadow is hidden while a page switches between normal and detail, and
        // afterDetailClick brings it back.
        mViewShadow.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterDetailClick(){
        mViewShadow.setVisibility(View.VISIBLE);
    }


    //adapter
    public class SelectActorPagerAdpager extends PagerAdapter{

        @Override
        public int getCount() {
            int count = 0;
            // Fewer than three actors gives a plain, non-looping pager, e.g. two actors give
            // exactly two pages.
            if(mImgIds.size() < 3){
                count = mImgIds.size();
            }else{
                count = Integer.MAX_VALUE;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SelectActorView actorView;
            // position % size turns any virtual position into an actor index, and the stored mode
            // decides which view to build.
            if(mIsDetail[position % mImgIds.size()]){
                actorView = new SelectActorView(mContext, SelectActorView.MODE_DETAIL);
                actorView.setDetail(GalControl.sActorPool.get(mActorNickName.get(position % mImgIds.size())));
                // The tag holds the actor index in either mode.
                actorView.setTag(position % mImgIds.size());
            }else{
                actorView = new SelectActorView(mContext, SelectActorView.MODE_NORMAL);
                actorView.setActor(GalControl.sActorPool.get(mActorNickName.get(position % mImgIds.size())));
                actorView.setTag(position % mImgIds.size());
            }
            actorView.setEventLisenter(SelectActorDialog.this);
            ((ViewPager)container).addView(actorView);
            // The view itself is the page key, which isViewFromObject checks by identity and
            // destroyItem removes.
            return actorView;
        }
    }

    /**
     * Called after the choice is saved and before the dialog is dismissed.
     */
    public interface ActerSelectFinishListener{
        void onAfterSelect();
    }
}
