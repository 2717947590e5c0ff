/*
 * Lists locally stored docs from the Acg.Doc content provider in one of two modes, picked by the
 * extra_type extra: reading history ordered by local_read_time, or the current account's own posts
 * ordered by create_time. onCreate sets the title and views, then initData starts a CursorLoader
 * whose results feed HisDocAdapter. The adapter is created on the first load and handed each later
 * cursor. Rows show title, content and a date, and tapping one reads its uuid from the cursor to
 * open DocDetailActivity.
 */
package com.quarera.lalala;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.galgame.ActorControl;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

public class SimpleDocListActivity extends BaseActivity {
    public static final int EXTRA_VALUE_HISTORY = 1;
    public static final int EXTRA_VALUE_MY_PUBLISH = 2;
    public static final String EXTRA_KEY_TYPE = "extra_type";
    /**
     * Loader id shared by initLoader and restartLoader, so both address the same loader.
     */
    private static final int LOAD_DOC = 1001;
    private static final String TAG = "SimpleDocListActivity";
    private ListView mListHistory;
    private HisDocAdapter mAdapter;
    private View mRlEmptyView;
    private ImageView mIvEmpty;
    private TextView mTvEmptyInfo;
    private LoaderManager.LoaderCallbacks<Cursor> mPostLoader;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_one_list);
        initNormalActionBar();

        // A missing extra means history; any value other than HISTORY gets the my-post title.
        mType = getIntent().getIntExtra(EXTRA_KEY_TYPE, EXTRA_VALUE_HISTORY);
        if (mType == EXTRA_VALUE_HISTORY) {
            mTvTitle.setText(R.string.a_label_explorer_history);
        } else {
            mTvTitle.setText(R.string.a_label_my_post);
        }

        initViews();
        initData();
    }

    private void initData() {
        LogUtils.LOGD(TAG, "loadNewListInfo start");
        // The callbacks are built once; a repeat call reuses them and restarts the loader, which
        // reruns the query with the current mType.
        if (mPostLoader == null) {
            mPostLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    String where = null;
                    String[] wargs = null;
                    String order = null;
                    if (mType == EXTRA_VALUE_HISTORY) {
                        where = "local_read_time>0";
                        order = "local_read_time DESC";
                    } else { // my post
                        where = "creator_id=?";
                        wargs = new String[] {AccountHelper.getAccountUUID(getApplicationContext())};
                        order = "create_time DESC";
                    }

                    CursorLoader cl = new CursorLoader(SimpleDocListActivity.this,
                            Acg.Doc.CONTENT_URI,
                            null,
                            where,
                            wargs,
                            order);
                    // Content changes are delivered at most once per 500 ms, so a burst of
                    // provider writes causes one reload.
                    cl.setUpdateThrottle(500L);//ms
                    return cl;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    LogUtils.LOGD(TAG, "loadNewListInfo onLoadFinished = " + data);
                    // The adapter is made on the first result; later results go through
                    // changeCursor, which closes the previous cursor.
                    if (mAdapter == null) {
                        mAdapter = new HisDocAdapter(SimpleDocListActivity.this, data);
                        mListHistory.setAdapter(mAdapter);
                    } else {
                        mAdapter.changeCursor(data);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    LogUtils.LOGD(TAG, "loadNewListInfo onLoaderReset");
                }
            };

            getSupportLoaderManager().initLoader(LOAD_DOC, null, mPostLoader);
        } else {
            getSupportLoaderManager().restartLoader(LOAD_DOC, null, mPostLoader);
        }
    }

    private void initViews() {
        mListHistory = (ListView) findViewById(R.id.list);
        mListHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the row's uuid string, not a bean, and that uuid is all the
                // detail screen is given.
                String uuid = (String) mAdapter.getItem(position);
                Intent intent = new Intent(SimpleDocListActivity.this, DocDetailActivity.class);
                intent.putExtra("uuid", uuid);
                startActivity(intent);
            }
        });
        mRlEmptyView = findViewById(R.id.rl_list_empty_root);
        mTvEmptyInfo = (TextView) findViewById(R.id.tv_empty_info);
        mIvEmpty = (ImageView) findViewById(R.id.iv_empty_loli);
        mIvEmpty.setImageResource(ActorControl.getCurrentActorEmptyImg(this));
        mListHistory.setEmptyView(mRlEmptyView);

        // Only the two known types set an empty message; any other value leaves the text unset
        // here.
        if (mType == EXTRA_VALUE_HISTORY) {
            mTvEmptyInfo.setText(R.string.a_empty_my_history);
        } else if(mType == EXTRA_VALUE_MY_PUBLISH) {
            mTvEmptyInfo.setText(R.string.a_empty_my_publish);
        }
    }

    private class HisDocAdapter extends CursorAdapter {

        public HisDocAdapter(Context context, Cursor c) {
            // Passing false turns off the adapter's own requery; the loader watches the provider
            // and delivers fresh cursors instead.
            super(context, c, false);
        }

        @Override
        public Object getItem(int position) {
            // Moves the adapter's cursor to the row and looks up the uuid column by name on each
            // call.
            mCursor.moveToPosition(position);
            return mCursor.getString(mCursor.getColumnIndex("uuid"));
        }

        @Override
        public void bindView(View converView, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) converView.getTag();
            DocBean bean = DocBean.readFromDB(context, cursor, false);

            // Docs without a title show their content in the second text view alone. Titled docs
            // show the title above the first content view. In both cases the unused content view
            // is hidden.
            if (TextUtils.isEmpty(bean.title)) {
                vh.tvTitle.setVisibility(View.GONE);
                vh.tvContent1.setVisibility(View.GONE);
                vh.tvContent2.setVisibility(View.VISIBLE);
                vh.tvContent2.setText(bean.content);
            } else {
                vh.tvTitle.setVisibility(View.VISIBLE);
                vh.tvContent1.setVisibility(View.VISIBLE);
                vh.tvContent2.setVisibility(View.GONE);
                vh.tvTitle.setText(bean.title);
                vh.tvContent1.setText(bean.content);
            }
            vh.tvDate.setText(StringUtils.getUpdateTime(bean.create_time));
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_doc_history, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.tvTitle = (TextView) view.findViewById(R.id.tv_doc_title);
            vh.tvContent1 = (TextView) view.findViewById(R.id.tv_doc_content_1);
            vh.tvContent2 = (TextView) view.findViewById(R.id.tv_doc_content_2);
            vh.tvDate = (TextView) view.findViewById(R.id.tv_doc_time);
            // The holder is stored on the view so bindView can skip these lookups for recycled
            // rows.
            view.setTag(vh);
            return view;
        }

        private class ViewHolder {
            private TextView tvTitle;
            private TextView tvContent1;
            private TextView tvContent2;
            private TextView tvDate;
        }
    }
}
