/*
 * Shows a character portrait with a subtitle box and a pop-up speech bubble, which open and close
 * through the show and hide buttons. All view updates run through mHandler: message 0 picks a
 * sentence on a worker thread and posts message 1, which draws it into the subtitle or the bubble
 * as arg1 selects; message 2 hides the bubble; message 3 asks the server for a remark. A
 * single-thread scheduler, started from initView and shut down in onDestroyView, posts message 3
 * every five minutes. mIsShow, set by the lifecycle callbacks, decides whether a bubble is shown
 * now or saved in preferences for showLastTsukkomi to replay later.
 */
package com.quarera.lalala.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.galgame.Actor;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.utils.AnimationUtil;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.PreferenceHelper;
import com.quarera.utils.ResourceUtils;
import com.quarera.view.SubtitleView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GalFragment extends MainAbsFragment implements View.OnClickListener, SubtitleView.FinishSubtitlesListener {
    private static final String TAG = "GalFragment";
    /**
     * Carried in Message.arg1 of message 1 to choose the target view: the portrait subtitle or the
     * pop-up bubble.
     */
    private static final int TYPE_SUBTITLE = 1;
    private static final int TYPE_POPUP = 2;

    private ImageView mIvLoli;
    private ImageView mIvGalShow;
    private ImageView mIvGalHide;
    private View mIvLoliClickable;
    private TextView mTvName;
    private SubtitleView mSubtitleLoli, mSubtitlePop;
    private View mViewSubtitleBg;
    private View mContentView;
    /**
     * True between onResume or onSwitchToThis and onPause or onHideThis; the pop-up branch of
     * message 1 reads it to choose between showing and saving.
     */
    private boolean mIsShow;

    private AnimationUtil mLoliIn, mSubtitleIn, mNameIn, mLoliOut, mSubtitleOut, mNameOut;
    /**
     * Each onCreateView creates a new executor through initView and startPop, and onDestroyView
     * shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * The no-arg Handler binds to the Looper of the thread that constructs the fragment, so
     * messages 1 and 2, which touch views, run on that thread.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Picking happens on a new thread while holding the sentence pool's lock,
						// so concurrent picks do not run together; the sentence now in the
						// subtitle is passed in.
						synchronized (GalControl.sSentencePool) {
							Sentence s = GalControl.pickSentence(mActivity, mSubtitleLoli.getSentence(), 0, 0);
							// If no sentence is picked, the worker ends and nothing is posted.
							if (s == null) {
								return;
							}
					        //logic to choose the pic
					        s.nickname = s.loli_emoj.substring(0, s.loli_emoj.indexOf("_"));
					        // The picked sentence goes back through the handler so that the views
					        // are updated on the handler's thread, not on the worker.
					        Message message = mHandler.obtainMessage();
					        message.what = 1;
					        message.obj = s;
					        message.arg1 = TYPE_SUBTITLE;
					        mHandler.sendMessage(message);
						}
					}
				}).start();
				
			}
			else if(msg.what == 1){
				Sentence s = (Sentence) msg.obj;
		        String nickname = s.nickname;
		        if (msg.arg1 == TYPE_SUBTITLE) {//字幕
		            // The nickname is appended to an ActorControl prefix to form a drawable name,
		            // which ResourceUtils resolves to a resource id.
		            String image = ActorControl.GALGAME_ACTOR_SUBTITLE + nickname;
		            mSubtitleLoli.setTextColor(Color.WHITE);
		            mSubtitleLoli.setBackgroundResource(ResourceUtils.getResource(GalFragment.this.getActivity(), image));
		            if (mTvName != null) {
		                image = ActorControl.GALGAME_ACTOR_NAME + nickname;
		                mTvName.setBackgroundResource(ResourceUtils.getResource(GalFragment.this.getActivity(), image));
		            }
		            mSubtitleLoli.setSubTitle(s);
		        }else if (msg.arg1 == TYPE_POPUP) {//弹窗
		        	if (mIsShow) {//界面现在已经在galFragment显示了
		                // The bubble scales in horizontally from its right edge (pivot x 1, y 0.5)
		                // over 200 ms before its text is set.
		                mSubtitleIn.scaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f).
		                    setDuration(200).setLinearInterpolator().setFillAfter(false).startAnimation(mSubtitlePop);
		                String image = ActorControl.GALGAME_ACTOR_POPUP + nickname;
		                mSubtitlePop.setBackgroundResource(ResourceUtils.getResource(GalFragment.this.getActivity(), image));
		                mSubtitlePop.setVisibility(View.VISIBLE);
		                mSubtitlePop.setSubTitle(s);
		                mSubtitlePop.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	hidePopbyAnim();
		                    }
		                });
		                // Both the tap and this 8000 ms timer send message 2, whose visibility
		                // check makes a second hide do nothing.
		                new Handler().postDelayed(new Runnable() {
		                    @Override
		                    public void run() {
		                    	hidePopbyAnim();
		                    }
		                }, 8000);
		            }else {//界面已经不再galFragment显示了
		            	// While the fragment is not shown, the nickname and text are saved as a
		            	// JSON string; showLastTsukkomi reads it back on the next onResume or
		            	// onSwitchToThis.
		            	JSONObject json = new JSONObject();
		                try {
		                     json.put("nickname",nickname);
		                     json.put("sentence", s.sentence);
		                     PreferenceHelper.setTsukkomi(getActivity(), json.toString());
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
			}
			else if (msg.what == 2) {
				// The bubble is hidden only while the portrait panel is closed (show button
				// visible) and the bubble is visible, scaling back to zero width toward its right
				// edge.
				if (mIvGalShow.getVisibility() == View.VISIBLE && mSubtitlePop.getVisibility() == View.VISIBLE) {
	                mSubtitleIn.scaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f).
	                    setDuration(200).setLinearInterpolator().setFillAfter(false).startAnimation(mSubtitlePop);
	                mSubtitlePop.setVisibility(View.INVISIBLE);
	            }
			}else if (msg.what == 3) {
				// Requests a remark for the selected actor; it is shown only if getTsukkomi
				// returns non-empty text, and failures are ignored.
				OtakuQuery.requestGalTsukkomi(getActivity(), ActorControl.getsSelectActorNickName(), new BasicRequsestCallback(){

					@Override
					public void onSuccess(String userfulData) {
						String content = getTsukkomi(userfulData);
						if (!TextUtils.isEmpty(content)) {
							showPopbyAnim(content, null);
						}
					}

					@Override
					public void onFail(String errorId) {
						
					}
					
				});
			}
		}
    };
    
    /**
     * Returns the "content" field only for a remark not already recorded as read, and records it.
     * It counts as read only when the role is a key and the id is any stored value: with
     * {"a":"7"}, role "a" id "7" is skipped, while role "b" id "7" or role "a" id "8" is shown. It
     * returns null on bad JSON or for a read remark.
     */
    private String getTsukkomi(String userdata){
    	String content = null;
    	try {
			JSONObject json = new JSONObject(userdata);
			String role = json.optString("role");
			String id = json.optString("id");
			if (!GalControl.sReadTsukkomi.containsKey(role) || !GalControl.sReadTsukkomi.containsValue(id)) {
				GalControl.writeReadedTsukkomi(getActivity(), role, id);
				content = json.optString("content");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    	return content;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.frag_galgme, null);
        initView();
        return mContentView;
    }
    private void startPop(){
    	// The first run comes one minute after start, and each later run five minutes after the
    	// previous one ends.
    	scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleWithFixedDelay(new BannerRunnable(), 1, 5,
				TimeUnit.MINUTES);
    }

    private void initView() {
        //init AnimationUtil
        mLoliIn = new AnimationUtil();
        mSubtitleIn = new AnimationUtil();
        mNameIn = new AnimationUtil();
        mLoliOut = new AnimationUtil();
        mSubtitleOut = new AnimationUtil();
        mNameOut = new AnimationUtil();

        //init Views
        mIvLoli = (ImageView) mContentView.findViewById(R.id.iv_gal_loli);
        mIvGalShow = (ImageView) mContentView.findViewById(R.id.iv_gal_show);
        mIvGalHide = (ImageView) mContentView.findViewById(R.id.iv_gal_hide);
        mIvLoliClickable = mContentView.findViewById(R.id.view_gal_loli_clickable);
        mViewSubtitleBg = mContentView.findViewById(R.id.view_gal_subtitle_background);
        mSubtitleLoli = (SubtitleView) mContentView.findViewById(R.id.subtitle_gal_loli);
        mSubtitlePop = (SubtitleView) mContentView.findViewById(R.id.subtitle_gal_pop);
        mTvName = (TextView) mContentView.findViewById(R.id.tv_gal_loli_name);

        // Links the subtitle to the portrait and name views and its outside background, and
        // registers this fragment so that onSubtitlesFinish closes the panel when a sentence ends.
        mSubtitleLoli.setNameView(mIvLoli, mTvName, null, null);
        mSubtitleLoli.setOutsideBgView(mViewSubtitleBg);
        mSubtitleLoli.setFinishiSubtitleListener(this);

        mIvLoliClickable.setOnClickListener(this);
        mIvGalShow.setOnClickListener(this);
        mIvGalHide.setOnClickListener(this);
        
            // Actor images are loaded before autoShowGal may show the panel; the pop-up scheduler
            // starts last.
            setGalShowForLogin();
            autoShowGal();
        startPop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
	        case R.id.view_gal_loli_clickable:
	        	// Tapping the portrait asks for a new sentence via message 0.
	        	mHandler.sendEmptyMessage(0);
	        	break;
	        case R.id.iv_gal_show:
	            // When not logged in, the show button opens the login screen instead.
	            if(AccountHelper.isLogin(mActivity)){
	            	showGalByAnim();
	            }else {
	                IntentUtils.go2Login(mActivity, null);
	            }
	            break;
	        case R.id.iv_gal_hide:
	            hideGalByAnim();
	            break;
	        default:
	            break;
        }
    }

    /**
     * 以无动画的形式显示galfragment界面并触发点击立绘的操作
     */
    public void showGalNoAnim() {
        mIvGalHide.setVisibility(View.VISIBLE);
        mIvLoli.setVisibility(View.VISIBLE);
        mSubtitleLoli.setVisibility(View.VISIBLE);
        
        mTvName.setVisibility(View.VISIBLE);
        mIvGalShow.setVisibility(View.INVISIBLE);

        mIvLoliClickable.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 以动画的形式显示galfragment界面并触发点击立绘的操作
     */
    public void showGalByAnim() {
        // The bubble is always hidden first; the panel animates and opens only when normalClassBG
        // returns false, and otherwise nothing becomes visible.
        hidePopNoAnim();
        if (!mActivity.normalClassBG()) {//放大背景成功 才开启显示对话框的动画
            // The portrait slides in from one width to the right; the subtitle rises by its
            // height; the name rises by its height plus the subtitle height, so it moves with the
            // subtitle.
            mLoliIn.tanslateAnimation(mIvLoli.getWidth(), 0, 0, 0).setDuration(200)
                .setLinearInterpolator().setFillAfter(false).startAnimation(mIvLoli);
            int subHeight = mSubtitleLoli.getHeight();
            mSubtitleIn.tanslateAnimation(0, 0, subHeight, 0).setDuration(200).
                setLinearInterpolator().setFillAfter(false).startAnimation(mSubtitleLoli);
            mNameIn.tanslateAnimation(0, 0, mTvName.getHeight() + subHeight, 0).
                setDuration(200).setLinearInterpolator().setFillAfter(false).startAnimation(mTvName);
            // Sets the views visible and sends message 0, so a sentence starts as the panel opens.
            showGalNoAnim();
        }
    }

    /**
     * Reverses showGalNoAnim, makes the tap overlay GONE so it catches no touches, clears the
     * subtitle sentence and blurs the background.
     */
    private void hideGalNoAnim() {
        mIvGalShow.setVisibility(View.VISIBLE);
        mIvGalHide.setVisibility(View.INVISIBLE);
        mIvLoliClickable.setVisibility(View.GONE);
        mSubtitleLoli.setVisibility(View.INVISIBLE);
        mTvName.setVisibility(View.INVISIBLE);
        mIvLoli.setVisibility(View.INVISIBLE);
        if (mSubtitleLoli != null) {
            mSubtitleLoli.setSubTitle(null);
        }
        mActivity.blurClassBG();
    }

    private void hideGalByAnim() {//隐藏立绘和文字
        // Only views that are visible get a slide-out animation; hideGalNoAnim runs either way, so
        // the end state is the same.
        if (mIvLoli.getVisibility() == View.VISIBLE) {
            mLoliOut.tanslateAnimation(0, mIvLoli.getWidth(), 0, 0).setDuration(200).
                setLinearInterpolator().setFillAfter(false).startAnimation(mIvLoli);
        }
        if (mSubtitleLoli.getVisibility() == View.VISIBLE) {
            int subHeight = mSubtitleLoli.getHeight();
            mSubtitleOut.tanslateAnimation(0, 0, 0, subHeight).setDuration(200).
                setLinearInterpolator().setFillAfter(false).startAnimation(mSubtitleLoli);
            mNameOut.tanslateAnimation(0, 0, 0, mTvName.getHeight() + subHeight).
                setDuration(200).setLinearInterpolator().setFillAfter(false).startAnimation(mTvName);
        }
        hideGalNoAnim();
    }
    /**
     * Runs on the scheduler thread and only posts message 3, so the request is started from the
     * handler's thread.
     */
    private class BannerRunnable implements Runnable {
		@Override
		public void run() {
				  mHandler.sendEmptyMessage(3);
		}
	}
    /**
     * 显示上一条未读取的智子 
     */
    private void showLastTsukkomi(){
        // The string saved by message 1 while the fragment was not shown; null means no remark is
        // pending.
        String str = PreferenceHelper.getTsukkomi(getActivity());
        if (str!=null) {
            try {
                JSONObject json = new JSONObject(str);
                Sentence s = new Sentence();
                s.nickname = json.optString("nickname");
                s.sentence = json.optString("sentence");
                // The stored sentence is passed in place of text, then cleared, so it is replayed
                // at most once, even when showPopbyAnim drops it.
                showPopbyAnim(null, s);
                PreferenceHelper.setTsukkomi(getActivity(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

         }
    }
    /**
     * Does nothing unless logged in, the panel is closed and no bubble is visible. Plain text is
     * wrapped in a Sentence for the selected actor, and message 1 then shows or saves it according
     * to mIsShow.
     */
    private void showPopbyAnim(String content, Sentence s) {
        if (!AccountHelper.isLogin(mActivity)) {
            return;
        }

        if (mIvGalShow.getVisibility() == View.VISIBLE && mSubtitlePop.getVisibility() == View.INVISIBLE) {
            if (s == null) {
            	s  = new Sentence();
            	s.nickname = ActorControl.getsSelectActorNickName();
            	s.sentence = content;
            }
            Message msg = mHandler.obtainMessage();
            msg.obj = s;
            msg.what = 1;
            msg.arg1 = TYPE_POPUP;
            mHandler.sendMessage(msg);
        }
    }

    private void hidePopNoAnim() {
        mSubtitlePop.setVisibility(View.INVISIBLE);
    }

    private void hidePopbyAnim() {
    	Message msg = mHandler.obtainMessage();
        msg.what = 2;
        mHandler.sendMessage(msg);
    }

    private void setGalShowForLogin() {
        if (AccountHelper.isLogin(mActivity)) {
            // Logged in: refresh the actor images; otherwise the show button shows the login
            // image.
            changeActor();
        } else {
            mIvGalShow.setImageResource(R.drawable.btn_login_gal);
        }
    }

    public void changeActor() {
        // Runs only while ActorControl's change flag is set, and clears the flag at the end, so
        // repeated calls do nothing until the flag is set again.
        if (ActorControl.isShouldChangeActor()) {
            Actor actor = ActorControl.getCurrentActor(getActivity());
            // Loads "<nickname>_sentence.txt" for the selected actor.
            GalControl.readDataV2(getActivity(), ActorControl.getsSelectActorNickName() + "_sentence.txt", true, true);
            // The default emoji name is cut at its first dot, e.g. "x_default.png" gives
            // "x_default", and resolved as a drawable.
            mIvLoli.setImageResource(ResourceUtils.getResource(getActivity(),
                actor.getEmojDefault().substring(0, actor.getEmojDefault().indexOf("."))));
            mTvName.setBackgroundResource(ResourceUtils.getResource(getActivity(),
                ActorControl.GALGAME_ACTOR_NAME + ActorControl.getsSelectActorNickName()));
            mSubtitleLoli.setBackgroundResource(ResourceUtils.getResource(getActivity(),
                ActorControl.GALGAME_ACTOR_SUBTITLE + ActorControl.getsSelectActorNickName()));
            mIvGalShow.setImageResource(ResourceUtils.getResource(getActivity(),
                ActorControl.SHOW_GALGAME + ActorControl.getsSelectActorNickName()));
            mIvGalHide.setImageResource(ResourceUtils.getResource(getActivity(),
                ActorControl.HIDE_GALGAME + ActorControl.getsSelectActorNickName()));
            ActorControl.setIsShouldChangeActor(false);
        }
    }

    private void autoShowGal() {
        // The panel opens without animation only when isLastReadInToday returns false, together
        // with the background change without animation.
        if (!GalControl.isLastReadInToday()){        
            showGalNoAnim();
            mActivity.normalClassBGNoAnim();
        }
    }


    @Override
    public int getType() {
        return TYPE_GALGAME;
    }

    @Override
    public void onSwitchToThis() {
        // Marks the fragment shown, replays any saved remark, loads news and refreshes the actor
        // images.
        mIsShow = true;
        showLastTsukkomi();
        GalControl.readNetNews(mActivity);
        setGalShowForLogin();
    }
    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        // Back is consumed only while the panel is open, which is when the show button is
        // invisible.
        if (mIvGalShow.getVisibility() == View.INVISIBLE) {
            hideGalByAnim();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsShow = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsShow = true;
        showLastTsukkomi();
    }

    @Override
    public void onHideThis() {
        mIsShow = false;
        // The panel is closed at once when another tab takes over.
        hideGalNoAnim();
    }

    @Override
    public void onSubtitlesFinish(Sentence sentence) {
        // The panel closes with animation once a subtitle sentence finishes.
        hideGalByAnim();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops further scheduled runs; the next onCreateView creates a new executor.
		scheduledExecutorService.shutdown();
	}
    
}
