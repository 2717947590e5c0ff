/*
 * Shows a pull-to-refresh list of clubs in one of three modes: the club square, the user's
 * followed clubs, or one person's clubs. The clubs come from two lists held by ClubListAdapter.
 * onCreateView builds the views and adapter, and for the square and follow modes fills both lists
 * from the local club provider. It then calls requestData(0), whose server callbacks replace those
 * cached lists and set mReqServerDataSucc, so the local load is not used afterwards. Pull-down
 * requests the first page again, while pull-up asks for more of the second list starting at its
 * current size. Merged pages are de-duplicated by addNewDataToList.
 */
package com.quarera.lalala.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.adapter.ClubListAdapter;
import com.quarera.lalala.adapter.SimpleClubViewHolder.SimpleClubStyle;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.provider.Acg;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.view.MoePullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Android rebuilds fragments through the no-argument constructor, so a type given to the one-int
 * constructor is lost on recreation and mType falls back to TYPE_MY_FOLLOW; the type and uuid
 * constructor keeps both in the arguments, from which onCreate reads them back.
 */
@SuppressLint("ValidFragment")
public class ClubSquareFragment extends BaseFragment {
    private static final String TAG = "ClubSquareFragment";
    protected Activity mActivity;
    /**
     * Mode values: 0 also equals the Bundle default that onCreate gets when the arguments lack a
     * "type" key.
     */
    public final static int TYPE_SQUARE = 0;
    public final static int TYPE_MY_FOLLOW = 2;
    public final static int TYPE_FRIEND = 3;

    /**
     * Decides the list style, empty text, local query, request flags and which server call is
     * used; it is read in onCreateView, so it must be set before the view is built.
     */
    private int mType = TYPE_MY_FOLLOW;

    private View mContentView;
    private MoePullToRefreshListView mListClubs;
    private View mRlEmptyView;
    private View mRlLoadingView;
    private View mRlUnloginPack;


    private TextView mTvEmptyInfo;
    private ImageView mIvEmpty;

    private ClubListAdapter mClubAdapter;
    private View mIvLoliLeg;

    /**
     * Set by every successful server callback; once true, loadInitDbData no longer overwrites the
     * adapter with cached rows.
     */
    private boolean mReqServerDataSucc = false;

    /**
     * For the follow mode this is replaced by the map read from DbServerDataUtils and handed to
     * the adapter; in other modes it stays a local map that the adapter is never given.
     */
    private HashMap<String, Integer> mLocalClubDocNums = new HashMap<String, Integer>();
    /**
     * Only read by the friend-mode server requests.
     */
    private String mPersonUuid;

    public ClubSquareFragment() {
        super();
    }

    public ClubSquareFragment(int type) {
        super();
        mType = type;
    }

    public ClubSquareFragment(int type, String uuid) {
        super();
        mType = type;
        mPersonUuid = uuid;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("uuid", uuid);
        setArguments(args);
    }

    public void setPersonUuid(String uuid) {
        mPersonUuid = uuid;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for use as the Context in queries, intents and adapter creation, all of which run
        // after attachment.
        mActivity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ac_one_pulltorefresh_list,
                null);

        mListClubs = (MoePullToRefreshListView) mContentView
                .findViewById(R.id.list);
        mListClubs.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list view may hand back non-club items, such as header views, so the type
                // check guards the cast.
                Object object = parent.getAdapter().getItem(position);
                if (object != null && object instanceof ClubBean) {
                    ClubBean bean = (ClubBean) object;
                    // Records the club's current doc_num under its uuid and redraws the list
                    // before opening the club's posts.
                    mLocalClubDocNums.put(bean.uuid, bean.doc_num);
                    mClubAdapter.notifyDataSetChanged();

                    Intent intent = new Intent(mActivity,
                            ClubPostListActivity.class);
                    intent.putExtra("uuid", bean.uuid);
                    mActivity.startActivity(intent);
                }
            }

        });

        // Starts with pull-down only; pull-up is turned on by the second-list callback once a
        // first page comes back non-empty.
        mListClubs.setMode(Mode.PULL_FROM_START);
        mListClubs.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                new GetDataTask(true).execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-up fetches the next page of the second list only.
                new GetDataTask(false).execute();
            }

        });

        // Any unknown type falls back to the followed-club style, matching the default of mType.
        SimpleClubStyle style;
        if (mType == TYPE_SQUARE) {
            style = SimpleClubStyle.SQUARE_CLUB;
        } else if (TYPE_MY_FOLLOW == mType) {
            style = SimpleClubStyle.MY_CLUB;
        } else if (TYPE_FRIEND == mType) {
            style = SimpleClubStyle.FRIEDN_CLUB;
        } else {
            style = SimpleClubStyle.MY_CLUB;
        }

        mClubAdapter = new ClubListAdapter(mActivity, style);
        mListClubs.setAdapter(mClubAdapter);

        mIvLoliLeg = mContentView.findViewById(R.id.iv_loli_leg);
        // Hidden until the square list holds more than five clubs.
        mIvLoliLeg.setVisibility(View.GONE);

        mRlEmptyView = mContentView.findViewById(R.id.rl_list_empty_root);
        mRlLoadingView = mContentView.findViewById(R.id.rl_loading_empty);
        mRlUnloginPack = mContentView.findViewById(R.id.rl_unlogin_pack);
        mTvEmptyInfo = (TextView) mContentView.findViewById(R.id.tv_empty_info);

        mIvEmpty = (ImageView) mContentView.findViewById(R.id.iv_empty_loli);
        mIvEmpty.setImageResource(ActorControl
                .getCurrentActorEmptyImg(getActivity()));

        // The list shows mRlEmptyView whenever the adapter is empty; the loading and login views
        // inside it are toggled below.
        mListClubs.setEmptyView(mRlEmptyView);

        View tvLogin = mContentView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once login goes through go2Login, the runnable reopens MainActivity with
                // account_helper set to false.
                IntentUtils.go2Login(mActivity, new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity,
                                MainActivity.class);
                        intent.putExtra("account_helper", false);
                        mActivity.startActivity(intent);
                    }

                });

            }

        });

        if (mType == TYPE_MY_FOLLOW) {
            mTvEmptyInfo.setText(R.string.a_empty_my_club);

            // The follow mode alone seeds the adapter with stored doc numbers per club, which the
            // click handler then updates.
            mLocalClubDocNums = DbServerDataUtils.getMyClubLocalDocNums(mActivity);
            mClubAdapter.setLocalDocNums(mLocalClubDocNums);
        } else if (mType == TYPE_SQUARE) {
            mTvEmptyInfo.setText(R.string.a_empty_network_error);
        } else if (mType == TYPE_FRIEND) {
            mIvEmpty.setVisibility(View.GONE);
            mTvEmptyInfo.setText(R.string.a_label_friend_empty);
        }

        // loadInitDbData has no filter or list branch for the friend mode, so the local query is
        // skipped there.
        if (TYPE_FRIEND != mType) {
            loadInitDbData();
        }

        // A signed-out user in the follow mode gets the login prompt instead of the loading
        // indicator, though the request below is still sent.
        if (!AccountHelper.isLogin(mActivity) && mType == TYPE_MY_FOLLOW) {
            mRlUnloginPack.setVisibility(View.VISIBLE);
            mRlLoadingView.setVisibility(View.GONE);
        } else {
            mRlLoadingView.setVisibility(View.VISIBLE);
            mRlUnloginPack.setVisibility(View.GONE);
        }

        // The server fetch comes after the cached load, so its results replace the cached lists
        // when they arrive.
        requestData(0);

        return mContentView;
    }

    /**
     * Runs before onCreateView, so arguments stored by the type-and-uuid constructor restore mType
     * and mPersonUuid in time to shape the view.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt("type");
            mPersonUuid = getArguments().getString("uuid");
        }
    }

    /**
     * Appends each item of newData that no item of oriData equals, keeping order. For example,
     * oriData [A,B] and newData [B,C] give [A,B,C]. Because oriData grows as it goes, a value
     * repeated in newData is added only once. Nothing happens if either list is null or newData is
     * empty. The cost is one linear scan of oriData per new item.
     */
    public void addNewDataToList(ArrayList<ClubBean> oriData,
                                 ArrayList<ClubBean> newData) {
        if (newData != null && oriData != null && newData.size() > 0) {
            for (ClubBean news : newData) {
                boolean has = false;
                for (int i = 0; i < oriData.size(); i++) {
                    if (oriData.get(i).equals(news)) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    oriData.add(news);
                }
            }
        }
    }

    private void requestData(int index) {
        // A negative offset is treated as the first page.
        if (index < 0) {
            index = 0;
        }
        // index is reassigned above, so it cannot be captured by the anonymous callbacks; the copy
        // i can.
        int i = index;

        // The first list uses requestFlag and the second requestFlag + 1. Square and friend modes
        // use flags 0 and 1; the follow mode uses 2 and 3.
        int requestFlag = 0;
        if (mType == TYPE_MY_FOLLOW) {
            requestFlag = 2;
        } else if (mType == TYPE_SQUARE) {
            requestFlag = 0;
        } else if (mType == TYPE_FRIEND) {
            requestFlag = 0;
        }

        // Only the first page refreshes the first list; later pages touch only the second list.
        if (index == 0) {
            if (mType != TYPE_FRIEND) {
                OtakuQuery.requestClubList(mActivity, index,
                        new BasicRequsestCallback() {
                            @Override
                            public void onSuccess(String userfulData) {
                                mReqServerDataSucc = true;

                                mRlLoadingView.setVisibility(View.GONE);
                                mListClubs.onRefreshComplete();
                                ArrayList<ClubBean> beans = ClubBean
                                        .readFromJsonList(mActivity, userfulData);
                                if (i == 0) {
                                    // Page 0 replaces the first list outright.
                                    mClubAdapter.setClub1(beans);
                                } else {
                                    addNewDataToList(mClubAdapter.getClub1(), beans);
                                    mClubAdapter.notifyDataSetChanged();
                                }

                                // In the square mode the decoration shows only when the adapter
                                // holds more than five items; it is hidden again if the count
                                // drops to five or fewer.
                                if (mType == TYPE_SQUARE) {
                                    mIvLoliLeg
                                            .setVisibility(mClubAdapter.getCount() > 5 ? View.VISIBLE
                                                    : View.GONE);
                                }
                            }
                        }, requestFlag);
            } else {
                OtakuQuery.requestFriendClubList(mActivity, mPersonUuid, index,
                        new BasicRequsestCallback() {
                            @Override
                            public void onSuccess(String userfulData) {
                                mReqServerDataSucc = true;
                                mRlLoadingView.setVisibility(View.GONE);
                                mListClubs.onRefreshComplete();
                                ArrayList<ClubBean> beans = ClubBean
                                        .readFromJsonList(mActivity, userfulData);
                                mClubAdapter.setClub1(beans);
                            }
                        }, requestFlag);
            }
        }

        // This request runs for every page and feeds the second list, whose size is also the
        // offset for the next pull-up.
        if (mType != TYPE_FRIEND) {
            OtakuQuery.requestClubList(mActivity, index,
                    new BasicRequsestCallback() {
                        @Override
                        public void onSuccess(String userfulData) {
                            mReqServerDataSucc = true;
                            mRlLoadingView.setVisibility(View.GONE);
                            mListClubs.onRefreshComplete();
                            ArrayList<ClubBean> beans = ClubBean
                                    .readFromJsonList(mActivity, userfulData);
                            // An empty page disables pull-up; a non-empty first page enables both
                            // directions. Non-empty later pages leave the mode as it is.
                            if (beans.size() == 0) {
                                // 没有更多数据时关闭上拉加载
                                mListClubs.setMode(Mode.PULL_FROM_START);
                            } else {
                                if (i == 0) {
                                    mListClubs.setMode(Mode.BOTH);
                                }
                            }

                            if (i == 0) {
                                mClubAdapter.setClub2(beans);
                            } else {
                                // Later pages are merged into the list returned by getClub2
                                // without duplicates; the adapter is then told to redraw.
                                addNewDataToList(mClubAdapter.getClub2(), beans);
                                mClubAdapter.notifyDataSetChanged();
                            }

                            if (mType == TYPE_SQUARE) {
                                mIvLoliLeg
                                        .setVisibility(mClubAdapter.getCount() > 5 ? View.VISIBLE
                                                : View.GONE);
                            }
                        }
                    }, requestFlag + 1);
        } else {
            // The friend mode mirrors the second-list logic for one person's clubs but never
            // changes the square decoration.
            OtakuQuery.requestFriendClubList(mActivity, mPersonUuid, index,
                    new BasicRequsestCallback() {
                        @Override
                        public void onSuccess(String userfulData) {
                            mReqServerDataSucc = true;
                            mRlLoadingView.setVisibility(View.GONE);
                            mListClubs.onRefreshComplete();
                            ArrayList<ClubBean> beans = ClubBean
                                    .readFromJsonList(mActivity, userfulData);

                            if (beans.size() == 0) {
                                // 没有更多数据时关闭上拉加载
                                mListClubs.setMode(Mode.PULL_FROM_START);
                            } else {
                                if (i == 0) {
                                    mListClubs.setMode(Mode.BOTH);
                                }
                            }

                            if (i == 0) {
                                mClubAdapter.setClub2(beans);
                            } else {
                                addNewDataToList(mClubAdapter.getClub2(), beans);
                                mClubAdapter.notifyDataSetChanged();
                            }
                        }
                    }, requestFlag + 1);
        }
    }

    private void loadInitDbData() {
        // Cached rows are shown only while no server response has arrived; a view rebuilt after a
        // success keeps the server data.
        if (!mReqServerDataSucc) {
            String where = null;
            String[] args = null;
            String order = null;

            // The square shows unfollowed clubs whose top window contains now, with the current
            // time in milliseconds bound twice. They are sorted by top_num, then hot_num, both
            // descending.
            if (mType == TYPE_SQUARE) {
                where = "relation=? and "
                        + "top_start_time<? and "
                        + "top_end_time>?";
                args = new String[]{ClubBean.Relation.NONE.ordinal() + "",
                        System.currentTimeMillis() + "",
                        System.currentTimeMillis() + ""};
                order = "top_num desc, hot_num"
                        + " desc";
            } else if (mType == TYPE_MY_FOLLOW) {
                where = "relation="
                        + ClubBean.Relation.FOLLOWER.ordinal() + " or "
                        + "relation="
                        + ClubBean.Relation.CREATOR.ordinal();
                // Creator rows get 0 and follower rows 1, so clubs the user created sort before
                // followed ones.
                order = "case when relation="
                        + ClubBean.Relation.CREATOR.ordinal()
                        + " then 0 else 1 end asc";
            }

            ArrayList<ClubBean> list1 = new ArrayList<ClubBean>();
            ArrayList<ClubBean> list2 = new ArrayList<ClubBean>();

            // The friend mode and unknown types reach this query with no filter, but the loop
            // below adds nothing for them.
            Cursor c = mActivity.getContentResolver().query(
                    Acg.Club.CONTENT_URI, null, where, args, order);
            if (c != null) {
                final int relationIndex = c.getColumnIndex("relation");
                final int topStatusIndex = c
                        .getColumnIndex("top_status");
                while (c.moveToNext()) {
                    if (mType == TYPE_SQUARE) {
                        // In the square, rows whose top_status is "Y" go to the first list and all
                        // others to the second.
                        if (TextUtils.equals(c.getString(topStatusIndex),
                                "Y")) {
                            list1.add(ClubBean.readFromDB(mActivity, c));
                        } else {
                            list2.add(ClubBean.readFromDB(mActivity, c));
                        }
                    } else if (mType == TYPE_MY_FOLLOW) {
                        // In the follow mode, created clubs go to the first list and followed
                        // clubs to the second.
                        if (c.getInt(relationIndex) == ClubBean.Relation.CREATOR
                                .ordinal()) {
                            list1.add(ClubBean.readFromDB(mActivity, c));
                        } else {
                            list2.add(ClubBean.readFromDB(mActivity, c));
                        }
                    }
                }
                // The cursor is closed once all rows are read.
                c.close();
            }

            if (mType == TYPE_SQUARE) {
                // This only shows the decoration; it is never hidden here.
                if (list1.size() + list2.size() > 5) {
                    mIvLoliLeg.setVisibility(View.VISIBLE);
                }
            }

            // If the query returned no cursor, two empty lists are set, which clears the adapter.
            mClubAdapter.setData(list1, list2);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; back presses get no handling here.
        return false;
    }

    /**
     * Drives a refresh gesture. The request starts in onPreExecute on the UI thread, and
     * doInBackground only waits two seconds. onPostExecute then ends the refresh indicator whether
     * or not a server callback has arrived.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private boolean mIsPullDown;

        GetDataTask(boolean isPullDown) {
            mIsPullDown = isPullDown;
        }

        @Override
        protected void onPreExecute() {
            if (mIsPullDown) {
                requestData(0);
            } else {
                // The offset for the next page is the number of items already in the second list.
                // For example, 20 loaded items give requestData(20).
                requestData(mClubAdapter.getClub2Count());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mIsPullDown) {
                try {
                    // Both directions wait the same 2000 ms; an interrupt just ends the wait
                    // early.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            } else {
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
            mListClubs.onRefreshComplete();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // mIvEmpty exists only after onCreateView. The image is fetched again because
        // ActorControl's current actor may have changed while the fragment was paused.
        if (mIvEmpty != null) {
            mIvEmpty.setImageResource(ActorControl
                    .getCurrentActorEmptyImg(getActivity()));
        }

    }

}
