/*
 * Drives a drop-down filter panel for a schedule list. The constructor fills the static label
 * tables, then binds five tag grids, each backed by a TagAdapter over one TYPE_RIGHT array, and
 * wires the panel's close and clear controls. Tapping a grid cell toggles its label in either the
 * location set or the tag set, and accept(EventBean) tests events against both sets. animOpen
 * crops the window snapshot behind the panel, saves it as a JPEG and blurs it into the backdrop;
 * animClose slides the panel out and notifies the listener. The static lookups getResPosByType and
 * getColorByTag read the same shared tables.
 */
package com.quarera.lalala.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.EventTag;
import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.imgloader.BitmapBlur;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.StorageUtils;

import java.util.ArrayList;

public class ScheduleTagFilter implements View.OnClickListener {
	private static final String TAG = "ScheduleTagFilter";
	/**
	 * Called from animClose at the start of every close, before the slide-out animation has ended.
	 */
	public interface OnFilterChangeListener{
		public void onFilterChange();
	}
	private OnFilterChangeListener mListener;
	private Activity mContext;
	/**
	 * Selected region labels; accept matches them against a bracketed prefix in an event title,
	 * not against its tags.
	 */
	private ArrayList<String> mSelectLocation = new ArrayList<>();
	/**
	 * Selected non-region labels; accept matches them against EventTag.type.
	 */
	private ArrayList<String> mSelectTags = new ArrayList<>();
	public final static String[] LOCATION = new String[]{
		"上海","北京","广州","浙江","江苏","四川","武汉","重庆","港澳台","海外","地区其他"
	};
	public final static String[] TYPE_LEFT = new String[]{
		"地区","活动","动画","纪念日","宅物","小说","刊物"
	};
	/**
	 * Shared by all instances and filled in readFilters, or lazily in getResPosByType;
	 * getResPosByType searches it from index 1.
	 */
	public static ArrayList<String> TAG_LABELS = new ArrayList<String>();
	/**
	 * Resource ids used only as keys for View.setTag in createSelectedTagView.
	 */
	private static int TAG_ID_WEIGHT = R.id.action0;
	private static int TAG_ID_STRING = R.id.action_bar;
	/**
	 * Index 0 holds the regions and indexes 1 to 4 hold the ACTIVITY, COMMIC, MEMORY and ITEMS
	 * arrays. Index i feeds grid i in initViews, and getColorByTag reads indexes 1 to 4. Every
	 * constructor clears and refills it.
	 */
	public final static ArrayList<String[]> TYPE_RIGHT = new ArrayList<String[]>();
	private int mPosition;
	private View mContentView;//解析过来的view
	private View mScrollRoot;
	private RelativeLayout mRlTagRoot;
	private RelativeLayout mRlGreenPack;
	private ArrayList<GridView> mGridTags = new ArrayList<GridView>();
	private ArrayList<TagAdapter> mTagAdapters = new ArrayList<TagAdapter>();
	private View mTvBanner;
	private View mTvClearFilter;
	private ImageView mIvFlur;
	private Bitmap mOriFlur;

	public ScheduleTagFilter(Activity context, View view, int position, OnFilterChangeListener listener) {
		mContentView = view;
		mContext = context;
		mPosition = position;
		this.mSelectLocation = new ArrayList<>();
		this.mSelectTags = new ArrayList<>();
		mListener = listener;
		// readFilters must run before initViews, which builds one adapter per TYPE_RIGHT entry.
		readFilters();
		initViews();
	}
	
	
	private void readFilters() {
		TAG_LABELS.add("地区");
		TAG_LABELS.add("活动");
		TAG_LABELS.add("新番");
		TAG_LABELS.add("纪念日");
		TAG_LABELS.add("宅物");
		TAG_LABELS.add("游戏");
		TAG_LABELS.add("小说");
		TAG_LABELS.add("刊物");
		TYPE_RIGHT.clear();
		final String[] LOCATION = new String[]{
				"上海","北京","广州","浙江","江苏","四川","武汉","重庆","港澳台","海外","地区其他"
		};
		 final  String[] ACTIVITY = new String[] {
			"动漫展","同人展","Only展","动画演唱会","同人演唱会","声优见面会","cos比赛","舞台剧",
				"游戏展","活动其他"//10		
		};
		 final  String[] COMMIC = new String[] {
			"新番","长篇连载","完结番剧","剧场版","OVA","OAD","国产动画","动画其他"//8		
		};
		 final  String[] MEMORY = new String[] {
			"声优生日","角色生日","角色忌日","完结纪念","趣味节日","纪念日其他"//6		
		};
		 final  String[] ITEMS = new String[] {
			"周边","手办","模型","漫画","小说","游戏光盘","宅物其他"//7		
		};
		TYPE_RIGHT.add(LOCATION);
		TYPE_RIGHT.add(ACTIVITY);
		TYPE_RIGHT.add(COMMIC);
		TYPE_RIGHT.add(MEMORY);
		TYPE_RIGHT.add(ITEMS);
	}

	/**
	 * Returns the index of type in TAG_LABELS minus one, skipping index 0: the label at index 1
	 * gives 0 and the one at index 3 gives 2. A type that is not found, or that matches only index
	 * 0, also gives 0. Fills TAG_LABELS first if it is still empty.
	 */
	public static int getResPosByType(String type){
		int res = 0;
		if(TAG_LABELS.size() == 0){
			TAG_LABELS.add("地区");
			TAG_LABELS.add("活动");
			TAG_LABELS.add("新番");
			TAG_LABELS.add("纪念日");
			TAG_LABELS.add("宅物");
			TAG_LABELS.add("游戏");
			TAG_LABELS.add("小说");
			TAG_LABELS.add("刊物");
		}
		for (int i = 1;i<TAG_LABELS.size();i++){
			if(TAG_LABELS.get(i).equals(type)){
				res = i - 1;
				break;
			}
		}
		return res;
	}

	/**
	 * Returns 0 to 3, the group among TYPE_RIGHT entries 1 to 4 that contains tag. The inner break
	 * leaves only that group, so a label present in several groups yields the last one. Empty,
	 * null or unknown tags give 0, the same as a match in entry 1. Reads TYPE_RIGHT, so an
	 * instance must have run readFilters first.
	 */
	public static int getColorByTag(String tag){
		int res = 0;
		if(TextUtils.isEmpty(tag))return res;
		for(int i = 0;i < 4;i++){
			for(String tmp : TYPE_RIGHT.get(i + 1)){
				if(tmp.equals(tag)){
					res = i;
					break;
				}
			}
		}
		return res;
	}
	private void initViews() {
		mScrollRoot = mContentView.findViewById(R.id.scrollView1);
		mIvFlur = (ImageView) mContentView.findViewById(R.id.iv_flur_bg);
		mTvClearFilter = mContentView.findViewById(R.id.tv_clear_filter);
		mTvBanner =  mContentView.findViewById(R.id.tv_filter_close_banner);
		mRlGreenPack = (RelativeLayout)mContentView.findViewById(R.id.rl_tag_pannel);
		mTvClearFilter.setOnClickListener(this);
		mTvBanner.setOnClickListener(this);
		mIvFlur.setOnClickListener(this);
		mRlTagRoot = (RelativeLayout)mContentView.findViewById(R.id.rl_schedule_tags_panel);

		// Taps on the scroll view close the panel in onClick; mRlTagRoot also gets this listener,
		// but onClick has no branch for its id.
		mScrollRoot.setOnClickListener(this);
		mRlTagRoot.setOnClickListener(this);

		mGridTags.add((GridView)mContentView.findViewById(R.id.grid_tag_location));
		mGridTags.add((GridView)mContentView.findViewById(R.id.grid_tag_activity));
		mGridTags.add((GridView)mContentView.findViewById(R.id.grid_tag_commic));
		mGridTags.add((GridView)mContentView.findViewById(R.id.grid_tag_memory));
		mGridTags.add((GridView)mContentView.findViewById(R.id.grid_tag_goods));
		// Grid order must match TYPE_RIGHT order: grid i shows TYPE_RIGHT.get(i), and its adapter
		// weight is i.
		for(int i = 0; i < mGridTags.size(); i++){
			TagAdapter adp = new TagAdapter(i,TYPE_RIGHT.get(i));
			final GridView gridView = mGridTags.get(i);
			mTagAdapters.add(adp);
			gridView.setAdapter(adp);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// getView stores the cell's TextView as the row view's tag, so toggling it
					// here updates the highlight without a refresh.
					TextView tv = ((TextView)view.getTag());
					tv.setSelected(!tv.isSelected());
					// 选择逻辑
					boolean isLocation = false;
					String item = (String) parent.getItemAtPosition(position);
					// Membership in LOCATION, not the grid that was clicked, decides which set the
					// label toggles in.
					for (int index = 0;index<LOCATION.length;index++){
						if(LOCATION[index].equals(item)){
							if(mSelectLocation.contains(item)){
								mSelectLocation.remove(item);
							}else {
								mSelectLocation.add(item);
							}
							isLocation = true;
							break;
						}
					}
					if(!isLocation){
						if(mSelectTags.contains(item)){
							mSelectTags.remove(item);
						}else {
							mSelectTags.add(item);
						}
					}
					// Clear stays enabled while either set holds at least one label.
					mTvClearFilter.setEnabled(!(mSelectTags.isEmpty() && mSelectLocation.isEmpty()));
					LogUtils.LOGD(TAG, "onItemClick: " + position + ", " + parent.getItemAtPosition(position) + ", " + view);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_clear_filter) {
			// Clearing the sets and then refreshing each adapter makes getView deselect every
			// cell.
			mSelectTags.clear();
			mSelectLocation.clear();
			for (TagAdapter ta : mTagAdapters) {
				ta.notifyDataSetChanged();
			}

		} else if (id == R.id.tv_filter_close_banner || id == R.id.scrollView1 || id == R.id.iv_flur_bg) {
			animClose();
		}
	}

	public void animOpen() {
		// The content view's drawing cache is read first, then replaced by a crop of the whole
		// window's cache. The crop spans the full window width, starts at the content view's y
		// offset in the window and is as tall as the content view.
		mContentView.setDrawingCacheEnabled(true);
		mContentView.buildDrawingCache(true);
		mOriFlur = mContentView.getDrawingCache();
		View parent = mContext.getWindow().getDecorView();

		parent.setDrawingCacheEnabled(true);
		parent.buildDrawingCache(true);
		Bitmap parentbmp = parent.getDrawingCache();
		int[] loc = new int[2];
		mContentView.getLocationInWindow(loc);
		mOriFlur = Bitmap.createBitmap(parentbmp,0,loc[1],parentbmp.getWidth(),mContentView.getHeight());
		// The crop is a copy, so both drawing caches are released once it is taken.
		mContentView.setDrawingCacheEnabled(false);
		parent.setDrawingCacheEnabled(false);
		// The unblurred crop is also written as a JPEG to the temp file named ori_flur.
		BitmapUtils.saveAsJpg(mOriFlur,StorageUtils.getTempFile("ori_flur").getAbsolutePath());
		Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.abc_slide_in_top);
		mRlGreenPack.startAnimation(animation);
		mRlTagRoot.setVisibility(View.VISIBLE);
		// The blur is posted to the image view's queue, so it runs after the panel has been made
		// visible.
		mIvFlur.post(new Runnable() {
			@Override
			public void run() {
				BitmapBlur.blur(mContext,mOriFlur,mIvFlur);
			}
		});
	}

	/**
	 * The panel is hidden only when the slide-out animation ends, so isOpen stays true until then;
	 * the listener fires right away.
	 */
	public void animClose() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_out_top);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRlTagRoot.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mRlGreenPack.startAnimation(animation);
		if(mListener != null){
			mListener.onFilterChange();
		}
	}
	
	public boolean isOpen() {
		return mRlTagRoot.getVisibility() == View.VISIBLE;
	};


	/**
	 * The location test applies only when some region is selected and the title starts with "["
	 * and contains "]"; any other title passes it. For example, with 上海 selected, "[上海]…" passes,
	 * "[北京]…" fails, and a title without a leading bracket passes. Then, if any tag is selected,
	 * at least one EventTag type must equal a selected label; events with null tags fail.
	 */
	public boolean accept(EventBean data) {
		boolean isLocationAccept = true;
		if (mSelectLocation != null && mSelectLocation.size() > 0) {
			if(data.title.startsWith("[") && data.title.contains("]")){
				isLocationAccept = false;
				for(String loc : mSelectLocation){
					if(data.title.contains("[" +loc +"]")){
						isLocationAccept = true;
						break;
					}
				}
				// 选中“地区其他”时，标题不含列表中任何地区标签的也接受
				if(!isLocationAccept && mSelectLocation.contains("地区其他")){
					isLocationAccept = true;
					 for (String loc : LOCATION){
						 if(data.title.contains("[" +loc +"]")){
							 isLocationAccept = false;
							 break;
						 }
					 }
					LogUtils.LOGE(TAG, "地区其他: " + isLocationAccept + " = " + data.title);
				}
			}
		}
		if(!isLocationAccept){
			return false;
		}
		if (mSelectTags != null && mSelectTags.size() > 0) {
			if (data.tags != null) {
				for (EventTag tag : data.tags) {
					for (String filter : mSelectTags) {
						if(filter.equals(tag.type)){
							return true;
						}
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Adapter over one fixed label array; mWeight is the grid index passed in initViews.
	 */
	private class TagAdapter extends BaseAdapter {

		private String[] mData;
		private int mBackgroundResId;
		private int mTxtColorResId;
		private int mWeight;

		public TagAdapter(int weight, String[] data) {
			mData = data;
			mWeight = weight;
			mTxtColorResId = R.color.txt_white_cyan;
			mBackgroundResId = R.drawable.bg_rect_follow_club;
			LogUtils.LOGD(TAG, "new TagAdapter " + mData);
		}


		public int getCount() {
			return mData.length;
		}

		public Object getItem(int position) {
			return mData[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a selected chip with a delete icon. Its weight tag is mWeight * 10 + position, so
		 * grid 2 cell 3 gives 23, and its string tag holds the full label even when the shown text
		 * is shortened.
		 */
		public View createSelectedTagView(int position, Context cxt) {
			TextView tv = new TextView(cxt);
			tv.setTextColor(mContext.getResources().getColorStateList(mTxtColorResId));
			tv.setBackgroundResource(mBackgroundResId);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, cxt.getResources()
				.getDrawable(R.drawable.ic_tag_delete), null);
			int pdd = AppConfig.dp2px(6);
			tv.setPadding(pdd, pdd, pdd, pdd);
			tv.setSelected(true);
			// Any label containing 其他 displays just 其他.
			if(mData[position].contains("其他")){
				tv.setText("其他");
			}else {
				tv.setText(mData[position]);
			}
			tv.setTag(TAG_ID_WEIGHT, mWeight * 10 + position);
			tv.setTag(TAG_ID_STRING, mData[position]);
			return tv;
		}

		/**
		 * Recycled rows keep their TextView in the row tag. Selection is recomputed from both sets
		 * on every bind, so notifyDataSetChanged resyncs the highlights.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_schedule_filter_tag, parent, false);
				TextView tv = (TextView)convertView.findViewById(R.id.tv_filter_tag);
				convertView.setTag(tv);
			}
			TextView tv = (TextView)convertView.getTag();
			if(mData[position].contains("其他")){
				tv.setText("其他");
			}else {
				tv.setText(mData[position]);
			}
			tv.setSelected(mSelectTags.contains(mData[position]) || mSelectLocation.contains(mData[position]));
			LogUtils.LOGD(TAG, "getView = " + mData[position] + ", " + tv.isSelected());
			return convertView;
		}
		
	}
}
