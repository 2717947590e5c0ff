/*
 * Searches one kind of content (clubs, docs or events, chosen by the TYPE extra) by keyword and
 * lists the results with paging. The type fixed in onCreate picks the adapter, the hint and the
 * item-click target in initViews, and later picks which OtakuQuery call search runs. search(0)
 * starts a fresh result set from the edit field's action, the toolbar button or an incoming
 * KEYWORD. A pull-up runs search with a nonzero index, and each callback either replaces the
 * adapter's data or merges the new page by uuid, then enables pull-up only while pages come back
 * full. mKeyword is shared by the text watcher and every request.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quarera.lalala.adapter.ClubListAdapter;
import com.quarera.lalala.adapter.DocListAdapter;
import com.quarera.lalala.adapter.ScheduleListAdapter;
import com.quarera.lalala.adapter.SimpleClubViewHolder;
import com.quarera.lalala.adapter.SimpleDocListAdapter;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.log.LogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.SoftKeyboardUtils;
import com.quarera.view.MoePullToRefreshListView;

import java.util.ArrayList;

public class SearchOneTypeActivity extends BaseActivity implements View.OnClickListener {

    public static final int EXTRA_VALUE_TYPE_CLUB = 0;
    public static final int EXTRA_VALUE_TYPE_DOC = 1;
    public static final int EXTRA_VALUE_TYPE_EVENT = 2;
    /**
     * Intent extra keys read in onCreate: a caller sets KEYWORD to run a search at once, and TYPE
     * to pick one of the three values above.
     */
    public static final String EXTRA_KEY_KEYWORD = "KEYWORD";
    public static final String EXTRA_KEY_TYPE = "TYPE";
    private static final String TAG = "SearchActivity";
    private View mIvBack;
    private EditText mEdtContent;
    private View mIvSearch;
    private MoePullToRefreshListView mList;
    private BaseAdapter mAdapter;
    private View mRlEmpty;
    private ProgressBar mSearchProgress;
    /**
     * Fixed for the activity's life from the TYPE extra; every type switch below reads it.
     */
    private int mType;
    /**
     * Current search text: set from the KEYWORD extra, then kept in step with the edit field by
     * the text watcher, and sent with each request.
     */
    private String mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search);
        mKeyword = getIntent().getStringExtra(EXTRA_KEY_KEYWORD);
        // A missing TYPE extra falls back to club search.
        mType = getIntent().getIntExtra(EXTRA_KEY_TYPE, EXTRA_VALUE_TYPE_CLUB);
        // Views and adapter must exist before the first search, since the callbacks cast and fill
        // mAdapter.
        initViews();
        // A null or empty keyword opens the screen idle, waiting for the user to type.
        if (!TextUtils.isEmpty(mKeyword)) {
            search(0);
        }
    }

    private void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        mEdtContent = (EditText) findViewById(R.id.edt_search);
        mSearchProgress = (ProgressBar) findViewById(R.id.pb_search_loading);
        mIvSearch = findViewById(R.id.iv_menu_search);
        mList = (MoePullToRefreshListView) findViewById(R.id.list_search);
        mRlEmpty = findViewById(R.id.rl_empty);

        int[] ids = {
                R.id.iv_back,
                R.id.iv_menu_search
        };

        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        // Each type pairs an adapter with the bean class that its search callback and click
        // handler cast to, so these branches must stay in step with search and the click listener.
        if (mType == EXTRA_VALUE_TYPE_CLUB) { //club
            mAdapter = new ClubListAdapter(this, SimpleClubViewHolder.SimpleClubStyle.NORMAL);
            mEdtContent.setHint(R.string.a_hint_input_search_club);
        } else if(mType == EXTRA_VALUE_TYPE_DOC) { //doc
            mAdapter = new SimpleDocListAdapter(this, DocListAdapter.PostStyle.STYLE_GROUP_POST);
            mEdtContent.setHint(R.string.a_hint_input_search_doc);
        } else if(mType == EXTRA_VALUE_TYPE_EVENT) {//event
            mAdapter = new ScheduleListAdapter(this);
            // The recommended events sit in the grid row, which takes its own listener.
            ((ScheduleListAdapter) mAdapter).setOnGvItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    IntentUtils.go2EventDetailActivity(SearchOneTypeActivity.this,
                            (EventBean) parent.getItemAtPosition(position));
                }
            });
            mEdtContent.setHint(R.string.a_hint_input_search_event);
        }

        // Paging stays off until a search returns a full page and switches the mode to
        // PULL_FROM_END.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setAdapter(mAdapter);
        mList.setEmptyView(mRlEmpty);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Club and doc rows open their detail screens with a uuid extra; event rows hand
                // the whole EventBean to IntentUtils.
                if (mType == EXTRA_VALUE_TYPE_CLUB) {
                    ClubBean bean = (ClubBean) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(SearchOneTypeActivity.this, ClubPostListActivity.class);
                    intent.putExtra("uuid", bean.uuid);
                    startActivity(intent);
                } else if(mType == EXTRA_VALUE_TYPE_DOC) {
                    DocBean bean = (DocBean) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(SearchOneTypeActivity.this, DocDetailActivity.class);
                    intent.putExtra("uuid", bean.uuid);
                    startActivity(intent);
                } else if(mType == EXTRA_VALUE_TYPE_EVENT) {
                    EventBean data = (EventBean) parent.getItemAtPosition(position);
                    IntentUtils.go2EventDetailActivity(SearchOneTypeActivity.this, data);
                    LogUtils.LOGD(TAG, "MyScheduleList onItemClick: " + position);
                }
            }

        });

        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both directions go through GetDataTask, which issues the search and ends the
                // refresh animation after a fixed wait.
                new GetDataTask(true).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetDataTask(false).execute();
            }
        });

        mEdtContent.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tracks every edit, so a later search, including a pull-up page, uses whatever is
                // in the field at that moment.
                mKeyword = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEdtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not just the search key, starts a fresh search; returning
                // true consumes the event.
                search(0);
                return true;
            }
        });

        // Runs after the watcher is attached, so the watcher sets mKeyword to the same text it
        // already held.
        if (!TextUtils.isEmpty(mKeyword)) {
            mEdtContent.setText(mKeyword);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_menu_search) {
            search(0);
        }
    }

    /**
     * Dispatches on mType to one of the three query methods. An index of 0 means a fresh search;
     * any other value asks for a following page and makes the callback merge instead of replace.
     */
    private void search(final int index) {
        if (mType == EXTRA_VALUE_TYPE_CLUB) {
            searchClub(index);
        } else if(mType == EXTRA_VALUE_TYPE_DOC) {
            searchDoc(index);
        } else if(mType == EXTRA_VALUE_TYPE_EVENT) {
            searchEvent(index);
        }

        // The scroll to the top and the keyboard dismissal happen here as the request is issued,
        // not in the callbacks.
        if (index == 0) {
            mList.getRefreshableView().setSelection(0);
        }
        SoftKeyboardUtils.dismissSoftKeyboard(this, mEdtContent);

    }

    private void searchEvent(final int index) {
        // onStart and onFinish swap the search icon for the spinner and back; the same pair
        // appears in each search method.
        OtakuQuery.searchSchedule(this, index, mKeyword, new BasicRequsestCallback() {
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
                ArrayList<EventBean> list = EventBean.readFromJsonList(SearchOneTypeActivity.this, userfulData);
                // This path runs only when mType is EVENT, where mAdapter is a ScheduleListAdapter.
                ScheduleListAdapter mEventAdapter = (ScheduleListAdapter) mAdapter;

                // Same uuid-based merge as the doc search, applied to the adapter's event list.
                if (index != 0) {
                    ArrayList<EventBean> oriList = mEventAdapter.getEventList();
                    // An empty page leaves the adapter untouched; a page arriving when the adapter
                    // holds no events becomes the list as it is.
                    if (list.size() > 0) {
                        if (oriList == null || oriList.size() <= 0) {
                            oriList = list;
                        } else {
                            for (EventBean bean : list) {
                                boolean dump = false;
                                for (EventBean oriBean : oriList) {
                                    if (oriBean.uuid.equals(bean.uuid)) {
                                        dump = true;
                                        break;
                                    }
                                }

                                if (!dump) {
                                    oriList.add(bean);
                                }
                            }
                        }
                        mEventAdapter.setData(oriList);
                    }
                } else {
                    mEventAdapter.setData(list);
                }

                // Ends the pull indicator as soon as results arrive; GetDataTask calls it again
                // after its wait.
                mList.onRefreshComplete();
                // Same last-page rule as the doc search: searchSchedule asks for OtakuBasic.LENGTH.
                if (list.size() < OtakuBasic.LENGTH) {
                    mList.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            }
        });
    }

    private void searchDoc(final int index) {
        OtakuQuery.searchDoc(this, index, OtakuBasic.LENGTH, mKeyword, new BasicRequsestCallback() {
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
                ArrayList<DocBean> list = DocBean.readFromJsonList(SearchOneTypeActivity.this, userfulData);
                SimpleDocListAdapter mDocAdapter = (SimpleDocListAdapter) mAdapter;
                ArrayList<DocBean> oriList = mDocAdapter.getData();
                // The adapter gets the keyword as it stands when results arrive, on every page
                // including the first.
                mDocAdapter.setKeyWord(mKeyword);

                // Merge rule for later pages: each new bean is appended only if no bean already
                // held has the same uuid, and the list from getData is added to and then passed
                // back through setData. Example: held [a, b] and new page [b, c] give [a, b, c].
                // Each uuid check scans the held list, so the merge costs held times new
                // comparisons.
                if (index != 0) {
                    if (list != null && list.size()>0) {
                        if (oriList == null || oriList.size()<=0) {
                            oriList = list;
                        } else {
                            boolean dump = false;
                            for (DocBean bean : list) {
                                // Reset for each bean, so one duplicate does not suppress the
                                // beans after it.
                                dump = false;
                                for (DocBean oriBean : oriList) {
                                    if (oriBean.uuid.equals(bean.uuid)) {
                                        dump = true;
                                        break;
                                    }
                                }

                                if (!dump) {
                                    oriList.add(bean);
                                }
                            }
                        }
                        mDocAdapter.setData(oriList);
                    }
                } else {
                    mDocAdapter.setData(list);
                }

                mList.onRefreshComplete();
                // A page shorter than OtakuBasic.LENGTH is taken as the last one: exactly LENGTH
                // rows keep pull-up on, one fewer turns paging off, so an empty fresh search
                // disables it too.
                if (list.size() < OtakuBasic.LENGTH) {
                    mList.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            }
        });
    }

    private void searchClub(final int index) {
        // Same flow as the doc search, but clubs are read and written through getClub1 and
        // setClub1.
        OtakuQuery.searchClub(this,index, OtakuBasic.LENGTH, mKeyword, new BasicRequsestCallback() {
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
                ArrayList<ClubBean> list = ClubBean.readFromJsonList(SearchOneTypeActivity.this, userfulData);
                ClubListAdapter mClubAdapter = (ClubListAdapter) mAdapter;
                mClubAdapter.setKeyWord(mKeyword);

                if (index != 0) {
                    ArrayList<ClubBean> oriList = mClubAdapter.getClub1();
                    if (list != null && list.size()>0) {
                        if (oriList == null || oriList.size()<=0) {
                            oriList = list;
                        } else {
                            boolean dump = false;
                            for (ClubBean bean : list) {
                                dump = false;
                                for (ClubBean oriBean : oriList) {
                                    if (oriBean.uuid.equals(bean.uuid)) {
                                        dump = true;
                                        break;
                                    }
                                }

                                if (!dump) {
                                    oriList.add(bean);
                                }
                            }
                        }
                        mClubAdapter.setClub1(oriList);
                    }

                } else {
                    // A fresh search replaces the clubs outright, even with an empty list.
                    mClubAdapter.setClub1(list);
                }

                mList.onRefreshComplete();
                if (list.size() < OtakuBasic.LENGTH) {
                    mList.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            }
        });
    }

    /**
     * Bridges pull gestures to search. onPreExecute fires the request on the UI thread, the
     * background step only waits, and onPostExecute closes the refresh indicator whether or not
     * the request has answered.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private boolean mIsDown = false;

        public GetDataTask(boolean isDown) {
            mIsDown = isDown;
        }

        @Override
        protected void onPreExecute() {
            if (mIsDown) {
                search(0);
            } else {
                // The page index passed is the current row count minus one: with 20 rows shown,
                // the request uses index 19.
                search(mAdapter.getCount()-1);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A fixed 2000 ms wait; an interrupt just ends it early.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mList.onRefreshComplete();
        }

    }
}
