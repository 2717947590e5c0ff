/*
 * Runs a search screen that queries clubs and docs for a keyword and shows a short preview of
 * each, with a grid of hot keyword tags to start from. The keyword lives in mKeyword, which a text
 * watcher keeps in step with the input field. Tag taps, the search icon and the keyboard action
 * all lead to startSearch. startSearch fires two independent requests, each capped at
 * SEARCH_LENGTH results, and their callbacks fill the list adapters, toggle each section and its
 * "more" link, then decide on the empty view. Hot tags are shown first from a preferences cache
 * and then replaced by the server list, which is cached in turn.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarera.lalala.adapter.ClubListAdapter;
import com.quarera.lalala.adapter.DocListAdapter;
import com.quarera.lalala.adapter.SimpleClubViewHolder;
import com.quarera.lalala.adapter.SimpleDocListAdapter;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.log.LogUtils;
import com.quarera.utils.SoftKeyboardUtils;
import com.quarera.view.TagTextView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;

public class SearchEntryActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "SearchEntryActivity" ;
	
	/**
	 * Intent extra holding a keyword to prefill the search field; the field is only filled, and no
	 * search runs until the user triggers one.
	 */
	public static final String EXTRA_KEY_KEYWORD = "key_word" ;
	
	/**
	 * Number of results requested per section; a full page of 4 shows the "more" link, while 1 to
	 * 3 results hide it.
	 */
	private static final int SEARCH_LENGTH = 4 ;
	
	/**
	 * SharedPreferences key under which the raw JSON text of the last hot keyword response is
	 * stored.
	 */
	private static final String SP_KEY_HOT_TAG_CACHE = "cache_hot_tag_dfefa" ;
	
	private View mIvBack ;
	private EditText mEdtContent ;
	private ProgressBar mSearchProgress;
	private View mIvSearch ;
	
	private View mTvClub ;
	private View mTvDoc ;
	private View mLlClubPack ;
	private View mLlDocPack ;
	
	private View mTvClubMore ;
	private View mTvDocMore ;
	
	private ListView mListClub ;
	private ListView mListDoc;
	
	private View mRlEmpty;
	
	private View mRlHotKeywords;
	private GridView mGridHotTags ;
	
	private ClubListAdapter mClubAdapter ;
	private SimpleDocListAdapter mDocAdapter ;
	private HotTagAdapter mHotTagAdapter;
	
	private String mKeyword ;
	
	/**
	 * Replaced wholesale by updateHotKeywordViews; HotTagAdapter reads this field directly, so the
	 * grid sees a new list only after notifyDataSetChanged.
	 */
	private ArrayList<String> mHotTags = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search_entry);
		
		// Null when the extra is absent; initViews writes it into the field only when it is
		// non-empty.
		mKeyword = getIntent().getStringExtra(EXTRA_KEY_KEYWORD) ;
		initViews();
		// Must run after initViews, because updateHotKeywordViews uses mHotTagAdapter and
		// mRlHotKeywords.
		getHotTags();
	}

	private void initViews() {
		mIvBack = findViewById(R.id.iv_back);
		
		mEdtContent = (EditText) findViewById(R.id.edt_search);
		mSearchProgress = (ProgressBar) findViewById(R.id.pb_search_loading) ;
		mIvSearch = findViewById(R.id.iv_menu_search);
		
		mTvClub = findViewById(R.id.tv_label_club) ;
		mTvDoc = findViewById(R.id.tv_label_doc) ;
		mTvClubMore = findViewById(R.id.tv_search_club_more);
		mTvDocMore = findViewById(R.id.tv_search_doc_more);
		
		mListClub = (ListView) findViewById(R.id.list_search_club);
		mListDoc = (ListView) findViewById(R.id.list_search_doc);
		mRlEmpty = findViewById(R.id.rl_empty);
		
		mLlClubPack = findViewById(R.id.ll_search_club_pack);
		mLlDocPack = findViewById(R.id.ll_search_doc_pack) ;
		
		mRlHotKeywords = findViewById(R.id.rl_search_hot_tags);
		mGridHotTags = (GridView) findViewById(R.id.grid_club_hot_tag);
		
		mHotTagAdapter = new HotTagAdapter();
		mGridHotTags.setAdapter(mHotTagAdapter);
		mGridHotTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag text is read from mHotTags rather than the adapter, since
				// HotTagAdapter.getItem returns null.
				String tag = mHotTags.get(position);
				if(!TextUtils.isEmpty(tag)){
					mKeyword = tag;
					// setText fires the text watcher, which sets mKeyword to the same value before
					// the search starts.
					mEdtContent.setText(mKeyword);
					startSearch();
				}
			}
		});
		
		int[] onClickViews = new int[]{R.id.tv_search_club_more,R.id.tv_search_doc_more,R.id.iv_back,R.id.iv_menu_search};
		for(int id : onClickViews){
			findViewById(id).setOnClickListener(this);
		}
		
		mClubAdapter = new ClubListAdapter(SearchEntryActivity.this,SimpleClubViewHolder.SimpleClubStyle.SEARCH_RESULT);
		mListClub.setAdapter(mClubAdapter);
		mListClub.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter supplies the ClubBean for the tapped row, and its uuid is the only
				// extra the club screen receives.
				ClubBean bean = (ClubBean) parent.getAdapter().getItem(position);
				Intent intent = new Intent(SearchEntryActivity.this,ClubPostListActivity.class);
				intent.putExtra("uuid", bean.uuid);
				startActivity(intent);
			}
		});
		
		mDocAdapter = new SimpleDocListAdapter(SearchEntryActivity.this,DocListAdapter.PostStyle.STYLE_SEARCH_DOC);
		mListDoc.setAdapter(mDocAdapter);
		mListDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DocBean bean = (DocBean) parent.getAdapter().getItem(position);
				Intent intent = new Intent(SearchEntryActivity.this,DocDetailActivity.class);
				intent.putExtra("uuid", bean.uuid);
				startActivity(intent);
			}
		});
		
		mEdtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps mKeyword equal to the field's text on every edit, so every search path
				// reads the latest input.
				mKeyword = s.toString() ;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mEdtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action reaching this listener starts a search; returning true
				// consumes it, so the keyboard's default handling does not run.
				startSearch() ;
				return true;
			}
		});
		if(!TextUtils.isEmpty(mKeyword)){
			mEdtContent.setText(mKeyword);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_club_more:
			Intent club = new Intent(SearchEntryActivity.this,SearchOneTypeActivity.class) ;
			// Passes the field's current text, which can differ from the keyword the previewed
			// results were searched with if the user edited it since.
			club.putExtra("KEYWORD", mKeyword);
			club.putExtra("TYPE", SearchOneTypeActivity.EXTRA_VALUE_TYPE_CLUB);
			startActivity(club) ;
			break;
		case R.id.tv_search_doc_more:
			Intent doc = new Intent(SearchEntryActivity.this,SearchOneTypeActivity.class) ;
			doc.putExtra("KEYWORD", mKeyword);
			doc.putExtra("TYPE", SearchOneTypeActivity.EXTRA_VALUE_TYPE_DOC);
			startActivity(doc) ;
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_menu_search:
			startSearch() ;
			break;
		default:
			break;
		}
	}
	
	private void showEmptyView(){
		// The empty view appears only when both section labels are hidden; each search callback
		// calls this after updating its own label, so the outcome reflects whichever label states
		// exist at that moment.
		if((mTvClub.getVisibility() == View.VISIBLE) || (mTvDoc.getVisibility() == View.VISIBLE)){
			mRlEmpty.setVisibility(View.GONE);
		}else{
			mRlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	private void startSearch(){
		SoftKeyboardUtils.dismissSoftKeyboard(SearchEntryActivity.this, mEdtContent);
		// Captured so each callback highlights the keyword that was actually searched, even if the
		// field changes before the response arrives.
		final String keyword = mKeyword;
		// Offset 0 and length SEARCH_LENGTH fetch only the first page. Only this club request
		// toggles the search icon and progress bar; the doc request runs alongside it without
		// touching them.
		OtakuQuery.searchClub(SearchEntryActivity.this, 0, SEARCH_LENGTH,mKeyword , new BasicRequsestCallback(){
			@Override
			public void onStart() {
				mIvSearch.setVisibility(View.GONE);
				mSearchProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onFinish() {
				mIvSearch.setVisibility(View.VISIBLE);
				mSearchProgress.setVisibility(View.GONE);
			}
			@Override
			public void onSuccess(String userfulData) {
				ArrayList<ClubBean> list = ClubBean.readFromJsonList(SearchEntryActivity.this, userfulData);
				mClubAdapter.setClub1(list);
				mClubAdapter.setKeyWord(keyword);
				if(list.size() == 0){
					mTvClub.setVisibility(View.GONE);
					mLlClubPack.setVisibility(View.GONE);
				}else{
					mTvClub.setVisibility(View.VISIBLE);
					mLlClubPack.setVisibility(View.VISIBLE);
					// Example: 4 results equals SEARCH_LENGTH, so "more" is shown; 3 results is
					// fewer, so it is hidden.
					if(list.size() < SEARCH_LENGTH){
						mTvClubMore.setVisibility(View.GONE);
					}else{
						mTvClubMore.setVisibility(View.VISIBLE);
					}
				}
				showEmptyView();
			}
		});
		OtakuQuery.searchDoc(SearchEntryActivity.this, 0, SEARCH_LENGTH, mKeyword, new BasicRequsestCallback(){
			@Override
			public void onSuccess(String userfulData) {
				ArrayList<DocBean> list = DocBean.readFromJsonList(SearchEntryActivity.this, userfulData);
				mDocAdapter.setData(list);
				mDocAdapter.setKeyWord(keyword);
				if(list.size() == 0){
					mTvDoc.setVisibility(View.GONE);
					mLlDocPack.setVisibility(View.GONE);
				}else{
					mTvDoc.setVisibility(View.VISIBLE);
					mLlDocPack.setVisibility(View.VISIBLE);
					// Same page-size rule as the club section, applied to documents.
					if(list.size() < SEARCH_LENGTH){
						mTvDocMore.setVisibility(View.GONE);
					}else{
						mTvDocMore.setVisibility(View.VISIBLE);
					}
				}
				showEmptyView();
			}
			
		});
	}
	
	private void getHotTags(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when nothing has been cached yet; parsing then yields an empty list and the tag
		// area stays hidden until the request succeeds.
		String cache = pref.getString(SP_KEY_HOT_TAG_CACHE, null);
		updateHotKeywordViews(cache);
		OtakuQuery.requestClubHotKeywordList(this, new BasicRequsestCallback(){

			@Override
			public void onSuccess(String userfulData) {
				updateHotKeywordViews(userfulData);
				// The raw response is stored only after it has been shown, and commit writes
				// synchronously. Only the success path updates the cache.
				PreferenceManager.getDefaultSharedPreferences(SearchEntryActivity.this).edit().putString(SP_KEY_HOT_TAG_CACHE, userfulData).commit() ;
			}
			
		});
	}
	
	private void updateHotKeywordViews(String content){
		// Assigns the new list before notifying, so getCount and getView read it.
		mHotTags = parseServerKeywordListJsonContent(content);
		mHotTagAdapter.notifyDataSetChanged();
		if(mHotTags == null || mHotTags.size() == 0){
			mRlHotKeywords.setVisibility(View.GONE) ;
		}else{
			mRlHotKeywords.setVisibility(View.VISIBLE) ;
		}
	}
	/**
	 * Expects a JSON array. If parsing throws, the error is logged and the elements added before
	 * the failure are returned; null or empty input returns an empty list.
	 */
	private ArrayList<String> parseServerKeywordListJsonContent(String content){
		ArrayList<String> ret = new ArrayList<String>() ;
		if(!TextUtils.isEmpty(content)){
			try {
				JSONArray jsonArray = new JSONArray(content) ;
				for(int i = 0 ; i < jsonArray.length() ; i++){
					ret.add(jsonArray.getString(i)) ;
				}
			}catch (Exception e) {
				LogUtils.LOGE(TAG, e);
			}
		}
		return ret;
	}
	private class HotTagAdapter extends BaseAdapter{
		/**
		 * Only 40 backgrounds are generated; getView starts over at the first from position 40.
		 */
		private int[] mTagBgColors = new int[]{R.drawable.raw_bg_circle_cyan,R.drawable.bg_circle_blue,R.drawable.bg_circle_orange,R.drawable.bg_circle_pink,R.drawable.bg_circle_yellow} ;
		private ArrayList<Integer> mTagBgs = new ArrayList<Integer>();
		
		public HotTagAdapter() {
			// 生成随机的颜色
			int lastBgIndex = -1;
			int bgIndex = -1;
			Random rand = new Random(System.currentTimeMillis());
			// The do-while redraws until the index differs from the previous one, so no two
			// neighbouring tags share a background. With 5 colors, each draw after the first is
			// accepted with probability 4/5.
			for (int i = 0; i < 40; i++) {
				do {
					bgIndex = rand.nextInt(mTagBgColors.length);
				} while (bgIndex == lastBgIndex);
				mTagBgs.add(mTagBgColors[bgIndex]);
				lastBgIndex = bgIndex;
			}
		}
		
		@Override
		public int getCount() {
			// Counts the outer activity's list, so the count changes as soon as mHotTags is
			// reassigned.
			return mHotTags.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(SearchEntryActivity.this).inflate(R.layout.item_hot_tag, parent, false) ;
				View tagview = convertView.findViewById(R.id.tag_group_tag) ;
				// The TagTextView is stored as the row's tag, so recycled rows skip findViewById.
				convertView.setTag(tagview);
			}
			TagTextView tagView = (TagTextView) convertView.getTag();
			// Example: position 41 uses mTagBgs.get(41 % 40), which is index 1.
			tagView.setBackgroundResource(mTagBgs.get(position % mTagBgs.size()));
			tagView.setText(mHotTags.get(position)) ;
			return convertView;
		}
		
	}
}
