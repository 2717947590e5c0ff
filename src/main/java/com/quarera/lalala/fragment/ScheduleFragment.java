/*
 * Hosts a tabbed schedule screen: a ViewPager with eight pages, one per event category plus a "my
 * schedule" page, each backed by an inner SchedulePack that owns its view, its loaded events and
 * its filter. Each page builds its view on demand, fires a server request, merges the returned
 * events into its own list and then pushes the filtered subset into its list adapter. Opening an
 * event's detail records the clicked event's id, relation, position and source. The next onResume
 * reads the event back from the database and flips the in-memory follow state if it changed.
 */
package com.quarera.lalala.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quarera.app.AlertDialog;
import com.quarera.lalala.R;
import com.quarera.lalala.SearchOneTypeActivity;
import com.quarera.lalala.adapter.ScheduleListAdapter;
import com.quarera.lalala.adapter.ScheduleTagFilter;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.MoePullToRefreshListView;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;

public class ScheduleFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Not referenced by the code below.
	 */
	private static final int ID_MY_SCHDULE = 10231;
	private static final int ID_NEW_SCHEDULE = 10232;
	private static final String TAG = "ScheduleFragment";

	/**
	 * These constants double as page indices and as each SchedulePack's mType, so their order must
	 * match mTitle and the pack array.
	 */
	public static final int EVENT_ACTIVITY = 0;
	public static final int EVENT_COMMIC = 1;
	public static final int EVENT_GOODS = 2;
	public static final int EVENT_MEMORY = 3;
	public static final int EVENT_GAME = 4;
	public static final int EVENT_NOVEL = 5;
	public static final int EVENT_PUBLICATION = 6;
	public static final int EVENT_MY = 7;
	public static final int EVENT_SIZE = 8;

	private SchedulePack[] mSchedulePacks;

	private Activity mActivity;
	private View mContentView;

	private ViewPager mPagerSchedules;

	private String [] mTitle;
	private TabFragAdapter mFragmentPagerAdapter;
	private TabPageIndicator mIndicator;

	/**
	 * The four mClickEvent and mRecommandType fields record the last opened event so onResume can
	 * tell whether its follow state changed while the detail screen was shown.
	 */
	private String mClickEventID;
	private int mClickEventRelation = -1;
	private int mClickEventPosition = -1;
    /**
     * Source of the last click: 0 means the recommended grid, 1 means the main list, and -1 means
     * nothing is pending.
     */
    private int mRecommandType = -1;

    @Override
	public void onResume()
	{
		super.onResume();
		// Compares the stored relation with the database copy. A change means the user followed or
		// unfollowed on the detail screen.
		if(!TextUtils.isEmpty(mClickEventID)){
			EventBean eventBean = EventBean.readFromDB(mActivity, mClickEventID);
			if(eventBean.relation != mClickEventRelation){
				//查看改event的详情的地方只可能是普通列表和推荐列表的项目
                if(mRecommandType == 1){
                    // The main-list position is reduced by one before it is used as an adapter
                    // index. For example, a click reported at position 3 reads adapter item 2.
                    ScheduleListAdapter mScheduleAdapter = mSchedulePacks[mPagerSchedules.getCurrentItem()].mScheduleAdapter;
                    EventBean eb = (EventBean) mScheduleAdapter.getItem(mClickEventPosition - 1);
                    // Toggles rather than copies the database value: a non-follower becomes
                    // FOLLOWER, and a FOLLOWER becomes NONE.
                    if(eb.relation != ClubBean.Relation.FOLLOWER.ordinal()){
                        eb.relation = ClubBean.Relation.FOLLOWER.ordinal();
                    }else{
                        eb.relation = ClubBean.Relation.NONE.ordinal();
                    }
                    mScheduleAdapter.notifyDataSetChanged();
                }else if(mRecommandType == 0){
                    ScheduleListAdapter mScheduleAdapter = mSchedulePacks[mPagerSchedules.getCurrentItem()].mScheduleAdapter;
                    ArrayList<EventBean> recommandEventList = mScheduleAdapter.getRecommandEventList();
                    // The grid position is used directly as an index into the adapter's
                    // recommended list.
                    EventBean eb = recommandEventList.get(mClickEventPosition);
                    if(eb.relation != ClubBean.Relation.FOLLOWER.ordinal()){
                        eb.relation = ClubBean.Relation.FOLLOWER.ordinal();
                    }else{
                        eb.relation = ClubBean.Relation.NONE.ordinal();
                    }
                    mScheduleAdapter.notifyGvDateSetChange();
                }
			}
		}
		// Clearing the state here stops a later resume, for example after a screen-off, from
		// toggling the same item a second time.
		mClickEventID = "";
		mClickEventRelation = -1;
		mClickEventPosition = -1;
        mRecommandType = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the id, relation and position are written. mRecommandType keeps its in-memory
		// value.
		outState.putString("ClickEventID", mClickEventID);
		outState.putInt("ClickEventRelation", mClickEventRelation);
		outState.putInt("ClickEventPosition", mClickEventPosition);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null){
			mClickEventID = savedInstanceState.getString("ClickEventID");
			mClickEventRelation = savedInstanceState.getInt("ClickEventRelation");
			mClickEventPosition = savedInstanceState.getInt("ClickEventPosition");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// One pack per tab. Array index i equals the pack's mType, so mSchedulePacks[EVENT_MY] is
		// the "my schedule" page.
		mSchedulePacks = new SchedulePack[EVENT_SIZE];
		for(int i = 0; i < mSchedulePacks.length; i++){
			mSchedulePacks[i] = new SchedulePack(i);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so layout params from the root element are not applied
		// against the container.
		mContentView =  LayoutInflater.from(mActivity).inflate(R.layout.frag_schedule, null);
		initViews();
		return mContentView;
	}

	private void initViews(){
		int[] ids = {R.id.iv_menu_add_event, R.id.iv_menu_search_event};
		for(int id : ids){
			mContentView.findViewById(id).setOnClickListener(this);
		}
		// The titles are listed in the same order as the EVENT_* constants, because getPageTitle
		// indexes this array by page position.
		mTitle = new String[]{
				mActivity.getString(R.string.a_label_filter_activity),
				mActivity.getString(R.string.a_label_filter_commic),
				mActivity.getString(R.string.a_label_filter_goods),
				mActivity.getString(R.string.a_label_filter_memory),
				mActivity.getString(R.string.a_label_filter_game),
				mActivity.getString(R.string.a_label_filter_novel),
				mActivity.getString(R.string.a_label_filter_publication),
				mActivity.getString(R.string.a_label_my)};
		mIndicator = (TabPageIndicator) mContentView.findViewById(R.id.indicator_schedule);
		mPagerSchedules = (ViewPager) mContentView.findViewById(R.id.pager_schedules);
		mFragmentPagerAdapter = new TabFragAdapter();
		mPagerSchedules.setAdapter(mFragmentPagerAdapter);
		mIndicator.setViewPager(mPagerSchedules);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{}
			
			@Override
			public void onPageSelected(int pos)
			{
				// Selecting a tab may trigger a reload; see loadDataOnShow for when it does.
				mSchedulePacks[pos].loadDataOnShow();
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
		mPagerSchedules.setCurrentItem(0);
		mContentView.findViewById(R.id.iv_back).setOnClickListener(this);
	}

	/**
	 * Each page is keyed by its view itself. instantiateItem returns the view, which is why
	 * isViewFromObject is an identity check.
	 */
	private class TabFragAdapter extends PagerAdapter
	{
		@Override
	    public boolean isViewFromObject(View arg0, Object arg1) {
	        return arg0==arg1;
	    }
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// createView inflates a fresh layout and starts a request every time the pager
			// instantiates this page, not only the first time.
			View view = mSchedulePacks[position].createView();
			container.addView(view);
			return view;
		}
		
		@Override
		public int getCount() {
			return mSchedulePacks.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return mTitle[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes whichever view the pack created most recently; the object argument is not
			// used.
			container.removeView(mSchedulePacks[position].getView());
	    }
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.iv_menu_add_event:
				break;
			case R.id.iv_menu_search_event:
				Intent intent = new Intent(mActivity, SearchOneTypeActivity.class);
				// The TYPE extra tells the search screen to search events.
				intent.putExtra("TYPE",SearchOneTypeActivity.EXTRA_VALUE_TYPE_EVENT);
				startActivity(intent);
				break;
			case R.id.iv_back:
				getActivity().finish();
				break;
		}
	}

	/**
	 * Per-tab state. mMyScheduleData holds every event loaded for the tab, mSelectedIds holds the
	 * indices of those that pass the tag filter, and the adapter receives only that filtered
	 * subset.
	 */
	private class SchedulePack{
		private View mContentView;
		private View mRlEmptyView;
		private View mRlEmptyLoading;
		private TextView mTvEmptyInfo;
		private MoePullToRefreshListView mListMySchedule;
		private ImageView mIvEmpty;
		private ScheduleListAdapter mScheduleAdapter;
		private LoaderManager.LoaderCallbacks<Cursor> mMyScheduleLoader;
		private ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();
		private ArrayList<EventBean> mMyScheduleData = new ArrayList<EventBean>();
		private ScheduleTagFilter mFilter;
		private View mTvOpenHandle;
		private boolean mIsInit = false;
		private int mType;
		private View mIvLoliLeg;

		private static final int MENU_DELETE = 110;

		public SchedulePack(int pos){
			mType = pos;
			mScheduleAdapter = new ScheduleListAdapter(mActivity);
		}

		/**
		 * Rebuilds the filtered view from scratch, so it must be called after any change to
		 * mMyScheduleData, or mSelectedIds would point at stale indices.
		 */
		private void filterData(){
			mSelectedIds.clear();
			for(int i = 0; i < mMyScheduleData.size(); i++){
				EventBean bean = mMyScheduleData.get(i);
				if(mFilter.accept(bean)){
					mSelectedIds.add(i);
				}
			}
			// More than five matches shows the decorative leg image, except on the "my" tab. For
			// example, 7 matches show it and 3 matches hide it. Zero matches also refreshes the
			// empty-state text.
			if(mSelectedIds.size() > 5){
				mIvLoliLeg.setVisibility(mType == EVENT_MY ? View.GONE : View.VISIBLE);
			}else{
				mIvLoliLeg.setVisibility(View.GONE);
				if(mSelectedIds.size() == 0){
					setEmptyHint();
				}
			}
			ArrayList<EventBean> selected = new ArrayList<EventBean>();
			for(int i : mSelectedIds){
				selected.add(mMyScheduleData.get(i));
			}
			mScheduleAdapter.setData(selected);
		}

		public View getView(){
			return mContentView;
		}

		/**
		 * Order matters here: the list and its listeners are set up before the filter is created,
		 * and the filter callback refilters the data. The loading view is then shown and a
		 * first-page request is started.
		 */
		public View createView(){
			mContentView = LayoutInflater.from(mActivity).inflate(R.layout.frag_my_schedule, null);
			mIvLoliLeg = mContentView.findViewById(R.id.iv_loli_leg);
			mIvLoliLeg.setVisibility(View.GONE);
			mTvOpenHandle = mContentView.findViewById(R.id.tv_filter_open_handler);
			mTvOpenHandle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mFilter != null){
						mFilter.animOpen();
					}
				}
			});
			mListMySchedule = (MoePullToRefreshListView) mContentView.findViewById(R.id.list);
			initMyScheduleList();
			// The filter gets this page's root view and type. Each filter change recomputes the
			// visible list.
			mFilter = new ScheduleTagFilter(mActivity, mContentView, mType, new ScheduleTagFilter.OnFilterChangeListener()
			{
				@Override
				public void onFilterChange()
				{
					filterData();
				}
			});
			mRlEmptyView = mContentView.findViewById(R.id.rl_list_empty_root);
			mRlEmptyLoading = mContentView.findViewById(R.id.rl_loading_empty);
			mTvEmptyInfo = (TextView) mContentView.findViewById(R.id.tv_empty_info);
			mIvEmpty = (ImageView) mContentView.findViewById(R.id.iv_empty_loli);
			mIvEmpty.setImageResource(ActorControl.getCurrentActorEmptyImg(getActivity()));
			mListMySchedule.setEmptyView(mRlEmptyView);
			setEmptyHint();
			mRlEmptyLoading.setVisibility(View.VISIBLE);
			new GetDataTask(true).execute();
			return mContentView;
		}

		/**
		 * Picks the empty message by cause. Loaded data with zero matches means the filter
		 * excluded everything; an empty "my" tab means nothing is followed; otherwise the message
		 * depends on network availability.
		 */
		private void setEmptyHint(){
			if(mTvEmptyInfo != null){
				if (mMyScheduleData.size() > 0) {
					mTvEmptyInfo.setText(R.string.a_empty_search_event);
				} else if(mType == EVENT_MY) {
					mTvEmptyInfo.setText(R.string.a_empty_my_event);
				} else {
					if(!EnviromentUtils.isNetworkAvailable(mActivity)){
						mTvEmptyInfo.setText(R.string.a_empty_network_error);
					}else{
						mTvEmptyInfo.setText(R.string.a_empty_no_event);
					}
				}
			}
		}

		/**
		 * Selects the first filtered event whose start-of-day is after the date from getTodayDate.
		 * The position is an index within the filtered list. If there is no such event, it stays
		 * at 0, the top. For example, with starts of yesterday, tomorrow and next week, pos
		 * becomes 1.
		 */
		private void scrollToToday(){
			int pos = 0;
			Date date = StringUtils.getTodayDate();
			for(int i = 0; i < mSelectedIds.size(); i++){
				if(date.before(StringUtils.getDayStartDate(mMyScheduleData.get(mSelectedIds.get(i)).start)))
				{
					pos = i;
					break;
				}
			}
			mListMySchedule.getRefreshableView().setSelection(pos);
		}

		/**
		 * Works only for the "my" tab. It reads followed events starting no earlier than yesterday
		 * from the content provider, sorted by start time ascending, and replaces the in-memory
		 * list with them.
		 */
		private void loadDbInit(){
			LogUtils.LOGD(TAG, "loadMySchedule start");
			if(mType == EVENT_MY){
				String where = "relation=" + ClubBean.Relation.FOLLOWER.ordinal()
						+ " and start_time>=" + StringUtils.getYesterDayDate().getTime();
				if (mMyScheduleData == null) {
					mMyScheduleData = new ArrayList<EventBean>();
				}
				Cursor data = mActivity.getContentResolver().query(Acg.Event.CONTENT_URI, null, where, null, "start_time asc");
				if(data != null){
					LogUtils.LOGD(TAG, "loadMySchedule onLoadFinished");
					mMyScheduleData.clear();
					while (data.moveToNext()) {
						EventBean tmp = EventBean.readFromDB(mActivity, data);
						mMyScheduleData.add(tmp);
					}
					// The data is filtered before scrolling because scrollToToday walks
					// mSelectedIds.
					filterData();
					scrollToToday();
					data.close();
				}
			}
		}

		public void loadDataOnShow(){
			// The "my" tab reloads on every selection because follows can change elsewhere. Other
			// tabs load only while they still hold no events.
			if(mType == EVENT_MY || mMyScheduleData.size() == 0){
				loadData();
			}
		}

		public void loadData(){
			new GetDataTask(true).execute();
		}

		/**
		 * The network request is started from onPreExecute on the UI thread. doInBackground only
		 * waits, so the pull-to-refresh indicator stays up at least until onPostExecute.
		 */
		private class GetDataTask extends AsyncTask<Void, Void, Void> {

			private boolean mIsPullDown;

			GetDataTask(boolean isPullDown){
				mIsPullDown = isPullDown;
			}

			@Override
			protected void onPreExecute(){
				if(mIsPullDown){
					requestSchedule(mActivity, 0);
				}else{
					// A pull-up asks for the page that starts at the last loaded item's index.
					// With 20 events loaded, the index is 19.
					requestSchedule(mActivity, mMyScheduleData.size() - 1);
				}

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Simulates a background job.
				if(mIsPullDown){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}else{
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Call onRefreshComplete when the list has been refreshed.
				mListMySchedule.onRefreshComplete();
			}
		}

		/**
		 * Captures what onResume needs to detect a follow change. recommandType is 0 for the
		 * recommended grid and 1 for the main list.
		 */
		private void onEventItemClick(AdapterView<?> parent, View view, int position, long id, int recommandType){
			EventBean data = (EventBean) parent.getItemAtPosition(position);
			mClickEventID = data.uuid;
			mClickEventRelation = data.relation;
			mClickEventPosition = position;
            mRecommandType = recommandType;
            IntentUtils.go2EventDetailActivity(mActivity, data);
		}

		private void initMyScheduleList(){
			mListMySchedule.setAdapter(mScheduleAdapter);
			mScheduleAdapter.setOnGvItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onEventItemClick(parent, view, position, id, 0);
				}
			});
			mListMySchedule.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onEventItemClick(parent, view, position, id, 1);
				}
			});

			// Only the "my" tab offers a long-press menu, and its single entry cancels following
			// the pressed event.
			if(mType == EVENT_MY){
				mListMySchedule.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						CharSequence[] items = new CharSequence[]{
								getString(R.string.a_label_cancel_follow_event)
								};
						builder.setItems(items, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
		                        onItemMenuSelected(position, MENU_DELETE);
							}
						});
						// An exception from showing the dialog is logged, and the long press still
						// counts as consumed.
						try{
							builder.show();
						}catch(Exception e){
							LogUtils.LOGD(TAG, e);
						}
						return true;
					}
				});
			}
			// The list starts with pull-down only. requestSchedule enables pull-up once a full
			// page arrives.
			mListMySchedule.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mListMySchedule.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
			{
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					new GetDataTask(true).execute();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
				{
					new GetDataTask(false).execute();
				}
			});
		}

		private void onItemMenuSelected(final int itemPos, int menuId){
			// Reads the item through the refreshable list at the same position the long-press
			// listener reported.
			final EventBean data = (EventBean) mListMySchedule.getRefreshableView().getItemAtPosition(itemPos);
			if(menuId == MENU_DELETE){
				OtakuCommand.cancelFollowEventV2(mActivity, data.uuid, new PgDlgReqHandler(mActivity, null){
					@Override
					public void onSuccess(String userfulData)
					{
						// On success the unfollow is recorded in the cached server values and
						// written to the database. The event is then removed from the tab's list,
						// and filterData refreshes the visible rows.
						data.relation = ClubBean.Relation.NONE.ordinal();
						DbServerDataUtils.saveEventValue(mActivity, data.uuid, "relation", data.relation);
						data.writeToDB(mActivity, false);
						mMyScheduleData.remove(data);
						filterData();
						ViewUtils.showToast(mActivity, R.string.a_msg_cancel_follow_event_success);
					}

					@Override
					public void onFail(String errorId)
					{
						// A code-specific message is shown when showErrorMsgByCode handles the
						// code; otherwise a generic failure toast appears.
						if(!ErrorCode.showErrorMsgByCode(mActivity, errorId)){
							ViewUtils.showToast(mActivity, R.string.a_msg_cancel_follow_event_fail);
						}
					}
				});
			}
		}

		/**
		 * index 0 requests the first page, and a larger value continues from that position. The
		 * shared callback merges each response into mMyScheduleData and refilters.
		 */
		private void requestSchedule(final Context context, final int index){
			final BasicRequsestCallback callback = new BasicRequsestCallback(mRlEmptyLoading){
				@Override
				public void onSuccess(String userfulData)
				{
					mListMySchedule.onRefreshComplete();
		            ArrayList<EventBean> beans = EventBean.readFromJsonList(context, userfulData);
		            mListMySchedule.onRefreshComplete();
		            // A response of exactly OtakuBasic.LENGTH items suggests more pages may exist,
		            // so pull-up is enabled. A shorter page turns pull-up off.
		            if(beans.size() == OtakuBasic.LENGTH){
		                mListMySchedule.setMode(PullToRefreshBase.Mode.BOTH);
		            }else{
		                mListMySchedule.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		            }
		            // Only the "my" tab clears its data on a first-page load. Other tabs keep
		            // earlier entries and rely on the uuid check below to avoid duplicates.
		            if(index == 0 && mType == EVENT_MY){
		            	mMyScheduleData.clear();
		            }

                    // Skip events already in the list; recommended ones go to the top
                    for(int i = 0; i < beans.size(); i++) {
                        EventBean tmp = beans.get(i);
                        boolean repreat = false;
                        // This is a linear scan of the current list for each incoming event. For
                        // example, with the list holding [A, B] and the response holding [B, C
                        // recommended, D], the result is [C, A, B, D].
                        for (int j = 0; j < mMyScheduleData.size(); j++) {
                            if (TextUtils.equals(tmp.uuid, mMyScheduleData.get(j).uuid)) {
                                repreat = true;
                                break;
                            }
                        }
                        if (!repreat) {
                            if ("Y".equals(tmp.recommend_status)) {
                                mMyScheduleData.add(0, tmp);
                            }else{
                                mMyScheduleData.add(tmp);
                            }
                        }
                    }
                    filterData();
				}
			};

			if(mType == EVENT_MY){
				OtakuQuery.requestMyScheduleV2(context, index, callback);
			}else{
				if(index == 0){
                    // A first-page load for a category tab fetches that type's recommended events
                    // first. It removes the adapter's current recommended entries from the tab
                    // list, appends the new ones, and only then chains the normal typed request
                    // with the shared callback.
                    OtakuQuery.requestTypedRecommandSchedule(mActivity, mType, new BasicRequsestCallback(){
                        @Override
                        public void onSuccess(String userfulData) {
                            ArrayList<EventBean> beans = EventBean.readFromJsonList(context, userfulData);
                            ArrayList<EventBean> recommandEventList = mScheduleAdapter.getRecommandEventList();
                            mMyScheduleData.removeAll(recommandEventList);
                            mMyScheduleData.addAll(beans);
                            OtakuQuery.requestTypedSchedule(mActivity, 0, mType, callback);
                        }
                    });
                }else{
                    OtakuQuery.requestTypedSchedule(mActivity, index, mType, callback);
                }
			}
		}
	}
}
