/*
 * Shows a pull-to-refresh list of document rows read from the Acg.Doc content URI. Attaching and
 * each pull gesture send a ClubTask document request, but the list itself is fed only by the
 * CursorLoader over that URI, which rebuilds or swaps the adapter's cursor whenever a query
 * finishes. After a pull, GetDataTask sends its request, waits one second off the UI thread, then
 * ends the refresh animation. The view must be built before the loader starts, because the loader
 * callbacks use the list and image views.
 */
package com.quarera.lalala.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.adapter.DocListAdapter;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;

/**
 * The lint check is silenced because the only constructor takes the list type as an argument.
 */
@SuppressLint("ValidFragment")
public class PostListFragment extends BaseFragment {
    private static final String TAG = "PostListFragment";
    
    public static final String EXTRA_KEY_ACTION = "action";

    /**
     * Identifies this fragment's loader, so restartLoader reuses the callbacks registered with
     * initLoader.
     */
    private static final int LOAD_POST = 101;
    
    /**
     * The only type value for which requestData sends a request.
     */
    public static final int TYPE_NEW_POST = 0;
    
    private Activity mActivity;

    private View mContentView;
    
    private View mIvLoliLeg;
    
    private PullToRefreshListView mListPosts;
    
    /**
     * Set once in the constructor; any other value makes requestData do nothing, while the loader
     * still shows every document row.
     */
    private int mType;
    
    /**
     * Stays null until the first load finishes, then is reused across later loads and rebuilt
     * views.
     */
    private DocListAdapter mPostListAdapter;

    private LoaderManager.LoaderCallbacks<Cursor> mPostLoader;

    public PostListFragment(int type) {
        mType = type;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Sends the first request from index 0 as soon as there is a context, before any view
        // exists.
        requestData(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ac_one_pulltorefresh_list, null);
        initView();
        // Runs after initView because the loader callbacks write to mIvLoliLeg and mListPosts.
        loadNewListInfo();
        return mContentView;
    }

    private void initView() {
        mIvLoliLeg = mContentView.findViewById(R.id.iv_loli_leg);
        mIvLoliLeg.setVisibility(View.GONE);
        mListPosts = (PullToRefreshListView) mContentView.findViewById(R.id.list);
        mListPosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, DocDetailActivity.class);
                // The adapter's item is a DocBean, and only its uuid is passed on to the detail
                // screen.
                intent.putExtra("uuid", ((DocBean)parent.getItemAtPosition(position)).uuid);
                mActivity.startActivity(intent);
            }
        });
        
        // Set a listener to be invoked when the list should be refreshed.
        mListPosts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetDataTask(true).execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                new GetDataTask(false).execute();
            }
        });
        
        // Enables both pull directions, so both refresh callbacks can fire.
        mListPosts.setMode(PullToRefreshBase.Mode.BOTH);
        // A view rebuilt after the first result takes the existing adapter back.
        if (mPostListAdapter != null) {
            mListPosts.setAdapter(mPostListAdapter);
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * True for a pull from the top, which restarts from index 0, and false for a pull from the
         * bottom, which continues the list.
         */
        private boolean mIsPullDown;

        GetDataTask(boolean isPullDown) {
            mIsPullDown =  isPullDown;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background wait. For example, with 20 rows, pulling
            // up requests from index 19, the last shown row.
            if (mIsPullDown) {
                requestData(0);
            } else {
                requestData(mPostListAdapter.getCount() - 1);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both branches only sleep for one second; an interrupt is ignored and just shortens
            // the wait.
            if (mIsPullDown) {
                // Simulates a background job.
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                }
            } else {
                // Simulates a background job.
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                }
            }
            
            // The list update does not depend on this task; new rows arrive through the loader.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Call onRefreshComplete when the list has been refreshed.
            mListPosts.onRefreshComplete();
        }
    }
    
    private void requestData(int index) {
        // Other types send no request.
        if (mType == TYPE_NEW_POST) {
            ClubTask.requestDocList(mActivity, index, mType);
        }
    }
    
    private void loadNewListInfo() {
        LogUtils.LOGD(TAG, "loadNewListInfo start");
        // The first call creates the callbacks and starts the loader; later calls restart it to
        // run a new query.
        if (mPostLoader == null) {
            mPostLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id,
                        Bundle args) {
                    // Null projection, selection and sort order query every column of every row in
                    // the provider's default order.
                    CursorLoader loader = new CursorLoader(mActivity, 
                            Acg.Doc.CONTENT_URI, null, 
                            null, 
                            null, null);
                    // When the content changes, a new query is delivered at most once every 500
                    // ms.
                    loader.setUpdateThrottle(500L);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader,
                        Cursor data) {
                    LogUtils.LOGD(TAG, "loadNewListInfo onLoadFinished = " + data);
                    if (data != null) {
                        // The image shows only above two rows: with 3 rows it is visible, with 2
                        // or a null cursor it is hidden.
                        if (data.getCount() > 2) {
                            mIvLoliLeg.setVisibility(View.VISIBLE);
                        } else {
                            mIvLoliLeg.setVisibility(View.GONE);
                        }
                    } else {
                        mIvLoliLeg.setVisibility(View.GONE);
                    }
                    if (mPostListAdapter == null) {
                        // The first result creates the adapter, even with a null cursor; later
                        // results only swap in the new cursor.
                        mPostListAdapter = new DocListAdapter(mActivity, 
                                data, DocListAdapter.PostStyle.STYLE_NEW_POST);
                        mListPosts.setAdapter(mPostListAdapter);
                    } else {
                        mPostListAdapter.changeCursor(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Only logs; the adapter is not touched here.
                    LogUtils.LOGD(TAG, "loadNewListInfo onLoaderReset");
                }
            };
            getLoaderManager().initLoader(LOAD_POST, null, mPostLoader);
        } else {
            getLoaderManager().restartLoader(LOAD_POST, null, mPostLoader);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Reports that this fragment did not handle the back press.
        return false;
    }
}
