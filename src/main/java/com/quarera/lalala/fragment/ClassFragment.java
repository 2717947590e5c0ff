package com.quarera.lalala.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.ads.AdLoader;
import com.quarera.lalala.R;
import com.quarera.lalala.data.TopAdBean;
import com.quarera.lalala.galgame.GalControl;
import com.quarera.lalala.galgame.Sentence;
import com.quarera.lalala.logic.UserApi;
import com.quarera.lalala.logic.UserSession;
import com.quarera.log.AppLog;
import com.quarera.utils.NavUtils;
import com.quarera.utils.NetworkUtils;
import com.quarera.view.SubtitleView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ClassFragment extends MainAbsFragment implements View.OnClickListener {
	private static final String TAG = "ClassFragment";

	/**
	 * Both ad requests start at offset 0. These are the page sizes: 5 top ads and 4 banner ads.
	 */
	private static final int COUNT_AD_TOP = 5;
	private static final int COUNT_AD_BANNER = 4;
	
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
	boolean visible;
	boolean loading;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		prepareAds();
		loadData();
	}

	private void prepareAds() {
		// The ad loader is prepared only when online at this point. Nothing shown here prepares it
		// again later.
		if(NetworkUtils.isConnected(hostActivity)){
		    AdLoader.prepare(hostActivity);
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_class, null);
		setupViews();
		// The thread is started after setupViews, so it sees every view field already assigned.
		new Thread(new ClassInitRunnable(this)).start();
		return rootView;
	}

	@Override
	public void onSwitchBack() {
		AppLog.log(TAG, "on switch back to class");
		loadData();
		GalControl.readNetNews(hostActivity);
		if(subtitleView != null){
			// The cast fixes which setSentence overload the null argument binds to.
			subtitleView.setSentence((Sentence) null);
		}
		// The same login check runs in s(), so the icon tracks the login state on either path.
		if(UserSession.isLoggedIn(hostActivity)){
			accountIcon.setImageResource(R.drawable.account_sing_logo);
		}else{
			accountIcon.setImageResource(R.drawable.account_logo);
		}
	}
	
	@Override
	public void s() {
		super.s();
		if(UserSession.isLoggedIn(hostActivity)){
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
			if(UserSession.isLoggedIn(hostActivity)){
				Sentence news = GalControl.pickSentence(hostActivity, subtitleView.getSentence());
				subtitleView.setSentence(news);
			}else{
				NavUtils.goLogin(hostActivity, null);
			}
		}
	}

	private void setupViews(){
		adPager = (ViewPager) rootView.findViewById(R.id.ad_pager);
		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.ad_indicator);
		adPagerAdapter = new AdPagerAdapter(this, null);
		adPager.a(adPagerAdapter);
		pageIndicator.setViewPager(adPager);

	    adPager.setOnTouchListener(new AdPagerTouchListener(this));
	    
	    newsList = (ListView) rootView.findViewById(R.id.news_list);
	    newsAdapter = new NewsAdapter(this, null);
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
	}
	
	/**
	 * The two requests are independent and each callback takes its own result. Every switch back
	 * issues both again.
	 */
	private void loadData(){
	    UserApi.requestTopAds(hostActivity, 0, COUNT_AD_TOP, new TopAdsCallback(this));

	    UserApi.requestBannerAds(hostActivity, 0, COUNT_AD_BANNER, new BannerAdsCallback(this));
	}

	@Override
	public void b(boolean isVisibleToUser) {
		// The flag is set before the superclass runs, so it is already current during that call.
		this.visible = isVisibleToUser;
		super.b(isVisibleToUser);
	}

	@Override
	public void g() {
		// Marked stopped before delegating, so anything checking the flag during super.g() sees it
		// set.
		stopped = true;
		super.g();
	}
	
	/**
	 * Created at field initialisation, so it exists before any of the lifecycle methods above run.
	 */
	Handler handler = new ClassFragmentHandler(this);
	
	private void setAdClickListener(View v, final TopAdBean ad){
		v.setOnClickListener(new AdClickListener(this, ad));
	}

}
