package com.quarera.lalala.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.ads.AdLoader;
import com.quarera.lalala.R;
import com.quarera.lalala.data.TopAdBean;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.lalala.imgloader.BitmapBlur;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.log.LogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.NetworkUtils;
import com.quarera.view.SubtitleView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class NewClassFragment extends MainAbsFragment implements View.OnClickListener {
	private static final String TAG = "NewClassFragment";

	/**
	 * Both ad requests start at offset 0. These are the page sizes: 5 top ads and 4 banner ads.
	 */
	private static final int COUNT_AD_TOP = 5;
	private static final int COUNT_AD_BANNER = 4;
	private static final int BG_ANIM_DURATION = 200;
	
	private View rootView;
	private ImageView accountIcon;
	
	ViewPager adPager;
	private CirclePageIndicator pageIndicator;
	AdPagerAdapter adPagerAdapter;
	
	ArrayList<TopAdBean> topAds;
	ArrayList<TopAdBean> bannerAds;

	private ListView newsList;
	NewsAdapter newsAdapter;
	
	private ImageView subtitleToggle;
	private View pickSentenceButton;
	private View refreshButton;
	private SubtitleView subtitleView;
	private View subtitleContainer;
	
	int currentAdIndex;
	boolean stopped;
	boolean visible = true;
	boolean loading;

	/** Blurred copy of the background, laid over it while the companion is collapsed. */
	private ImageView bgBlurView;
	private boolean bgBlurred = true;
	private long bgAnimEnd;
	/** Header of the news list that shows the banner ads. */
	private LinearLayout bannerBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareAds();
		loadData();
	}

	private void prepareAds() {
		// The ad loader is prepared only when online at this point. Nothing shown here prepares it
		// again later.
		if(NetworkUtils.isConnected(mActivity)){
		    AdLoader.prepare(mActivity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_class, null);
		setupViews();
		// The thread is started after setupViews, so it sees every view field already assigned.
		new Thread(new ClassInitRunnable(this)).start();
		return rootView;
	}

	@Override
	public void onSwitchToThis() {
		LogUtils.LOGD(TAG, "on switch back to class");
		loadData();
		GalControl.readNetNews(mActivity);
		if(subtitleView != null){
			// The cast fixes which setSentence overload the null argument binds to.
			subtitleView.setSentence((Sentence) null);
		}
		// The same login check runs in onResume(), so the icon tracks the login state on either path.
		if(AccountHelper.isLogin(mActivity)){
			accountIcon.setImageResource(R.drawable.account_sing_logo);
		}else{
			accountIcon.setImageResource(R.drawable.account_logo);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		stopped = false;
		handler.sendEmptyMessage(ClassFragmentHandler.MSG_START_SCROLL);
		if(AccountHelper.isLogin(mActivity)){
			accountIcon.setImageResource(R.drawable.account_sing_logo);
		}else{
			accountIcon.setImageResource(R.drawable.account_logo);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Only the pick-sentence id is handled here. Clicks from refreshButton and subtitleToggle
		// fall through with no effect.
		if(viewId == R.id.btn_pick_sentence){
			// A new sentence is picked relative to the one showing now. Logged-out users are sent
			// to login instead.
			if(AccountHelper.isLogin(mActivity)){
				Sentence sentence = GalControl.pickSentence(mActivity, subtitleView.getSentence(), 0, 0);
				subtitleView.setSentence(sentence);
			}else{
				IntentUtils.go2Login(mActivity, null);
			}
		}
	}

	private void setupViews(){
		adPager = (ViewPager) rootView.findViewById(R.id.ad_pager);
		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.ad_indicator);
		adPagerAdapter = new AdPagerAdapter(this, null);
		adPager.setAdapter(adPagerAdapter);
		pageIndicator.setViewPager(adPager);

	    adPager.setOnTouchListener(new AdPagerTouchListener(this));
	    
	    newsList = (ListView) rootView.findViewById(R.id.news_list);
	    newsAdapter = new NewsAdapter(this, null);
	    View bannerHeader = LayoutInflater.from(mActivity).inflate(R.layout.class_banner, newsList, false);
	    bannerBar = (LinearLayout) bannerHeader.findViewById(R.id.ll_class_banner);
	    newsList.addHeaderView(bannerHeader, null, false);
	    newsList.setAdapter(newsAdapter);
	    newsList.setOnItemClickListener(new NewsItemClickListener(this));
	    
	    accountIcon = (ImageView) rootView.findViewById(R.id.right_icon);
	    pickSentenceButton = rootView.findViewById(R.id.btn_pick_sentence);
	    subtitleContainer = rootView.findViewById(R.id.subtitle_container_inner);
	    subtitleToggle = (ImageView) rootView.findViewById(R.id.subtitle_toggle);
	    refreshButton = rootView.findViewById(R.id.subtitle_refresh);
	    refreshButton.setOnClickListener(this);
	    
	    pickSentenceButton.setOnClickListener(this);
	    subtitleToggle.setOnClickListener(this);
	    
	    subtitleView = (SubtitleView) rootView.findViewById(R.id.subtitle_view);
	    TextView titleView = (TextView) rootView.findViewById(R.id.subtitle_title);
	    TextView authorView = (TextView) rootView.findViewById(R.id.subtitle_author);
	    TextView dateView = (TextView) rootView.findViewById(R.id.subtitle_date);
	    subtitleView.setViews(accountIcon, titleView, authorView, dateView);
	    subtitleView.setContainer(subtitleContainer);

	    ImageView bgView = (ImageView) rootView.findViewById(R.id.iv_class_bg);
	    bgBlurView = (ImageView) rootView.findViewById(R.id.iv_class_bg_blur);
	    if(bgView.getDrawable() instanceof BitmapDrawable){
	        BitmapBlur.blur(mActivity, ((BitmapDrawable) bgView.getDrawable()).getBitmap(), bgBlurView);
	    }
	    bgBlurView.setVisibility(bgBlurred ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The two requests are independent and each callback takes its own result. Every switch back
	 * issues both again.
	 */
	private void loadData(){
	    OtakuQuery.requestTopBanner(mActivity, 0, COUNT_AD_TOP, new TopAdsCallback(this));

	    OtakuQuery.requestTopBanner(mActivity, 0, COUNT_AD_BANNER, new BannerAdsCallback(this));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The flag is set before the superclass runs, so it is already current during that call.
		this.visible = isVisibleToUser;
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onStop() {
		// Marked stopped before delegating, so anything checking the flag during super.onStop()
		// sees it set.
		stopped = true;
		super.onStop();
	}
	
	/**
	 * Created at field initialisation, so it exists before any of the lifecycle methods above run.
	 */
	Handler handler = new ClassFragmentHandler(this);
	
	private void setAdClickListener(View v, final TopAdBean ad){
		v.setOnClickListener(new AdClickListener(this, ad));
	}

	/**
	 * Fills the news list's header with the banner ads, one image each, side by side.
	 */
	void showBannerAds(){
		bannerBar.removeAllViews();
		bannerBar.setVisibility(bannerAds == null || bannerAds.isEmpty() ? View.GONE : View.VISIBLE);
		if(bannerAds == null){
			return;
		}
		for(TopAdBean ad : bannerAds){
			ImageView image = new ImageView(mActivity);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bannerBar.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			if(ad.image != null){
				ad.image.loadTopBanner(image);
			}
			setAdClickListener(image, ad);
		}
	}

	@Override
	public int getType() {
		return TYPE_CLASS;
	}

	/**
	 * MainActivity hides this tab with a plain transaction; the ad pager stops turning by itself
	 * while the tab is not visible (ClassFragmentHandler), so nothing is released here.
	 */
	@Override
	public void onHideThis() {
	}

	/**
	 * The shown class tab was tapped again: back to the top, then the ads and the news load anew.
	 * Does nothing while the news are still loading.
	 */
	public void setRefreshing() {
		if(loading || newsList == null){
			return;
		}
		newsList.setSelection(0);
		loadData();
		new Thread(new ClassInitRunnable(this)).start();
	}

	/** The companion was collapsed: the blurred background fades in. */
	public void blurBackGroundByAnim() {
		switchBackGround(true, true);
	}

	/**
	 * The companion opens: the blurred background fades out. Returns true, and changes nothing,
	 * while the background is still fading; the companion then stays closed.
	 */
	public boolean normalBackGroundByAnim() {
		if(SystemClock.uptimeMillis() < bgAnimEnd){
			return true;
		}
		switchBackGround(false, true);
		return false;
	}

	public void normalBackGroundNoAnim() {
		switchBackGround(false, false);
	}

	/**
	 * Before the views exist only the state is kept; setupViews applies it.
	 */
	private void switchBackGround(boolean blurred, boolean anim) {
		bgBlurred = blurred;
		if(bgBlurView == null || (bgBlurView.getVisibility() == View.VISIBLE) == blurred){
			return;
		}
		bgBlurView.setVisibility(blurred ? View.VISIBLE : View.INVISIBLE);
		if(anim){
			AlphaAnimation fade = blurred ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(BG_ANIM_DURATION);
			bgBlurView.startAnimation(fade);
			bgAnimEnd = SystemClock.uptimeMillis() + BG_ANIM_DURATION;
		}
	}

}
