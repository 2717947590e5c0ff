/*
 * Shows one club and its docs. The club comes first from the local table, then from the server on
 * every resume and pull-down, and each answer is rebound into the list header. Docs are requested
 * page by page; the replies go into the local table, and a CursorLoader on that table feeds
 * DocListAdapter, so the list only ever reads local rows. The adapter and loader are created once,
 * the first time a club is known, because the row style depends on the club. Joining or leaving
 * updates the club locally and rebinds without asking the server again.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quarera.lalala.adapter.DocListAdapter;
import com.quarera.lalala.adapter.PopMenuClub;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.MoePullToRefreshListView;
import com.quarera.view.TagTextView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A club's page (extra "uuid": the club). The list header shows the club (background, icon, name,
 * counts, tags, description) with the join button, or for its creator the way into
 * CreateClubActivity's edit mode; below it the club's docs, fetched page by page from CLUB_DOC_LIST
 * into the local posts table and shown from there through DocListAdapter, top docs first. The
 * action bar menu is the club-page PopMenuClub (create post, my clubs, my posts).
 */
public class ClubPostListActivity extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ClubPostListActivity";
    /**
     * Loader id for the club's doc cursor, the one loader this screen starts.
     */
    private static final int LOAD_DOC = 1002;

    private String mClubUuid;
    private ClubBean mClub;
    /** The club page's background ("bg" of CLUB_LOAD); the list background until it arrives. */
    private FileBean mBackground;
    /** Docs the server has sent in this visit: the next page starts there. */
    private int mServerDocNum;

    private MoePullToRefreshListView mListDocs;
    private DocListAdapter mDocAdapter;
    private PopMenuClub mMenuClub;

    private ImageView mIvBackground;
    private ImageView mIvIcon;
    private TextView mTvName;
    private TextView mTvNums;
    private TextView mTvContent;
    private TextView mTvFollow;
    private TextView mTvEdit;
    private TextView mTvEmpty;
    private TagTextView[] mTagViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_club_post_list);
        initNormalActionBar();
        // Used for the menu, the club lookups, the doc requests and the loader's selection, so it
        // must be set before any of them.
        mClubUuid = getIntent().getStringExtra(EXTRA_KEY_UUID);

        mMenuClub = new PopMenuClub(this, false);
        mMenuClub.setClubUuid(mClubUuid);
        mIvMenu1.setImageResource(R.drawable.ic_menu_loli);
        mIvMenu1.setVisibility(View.VISIBLE);
        mIvMenu1.setOnClickListener(this);

        initViews();
        // May be null when the club has never been stored; bindClub then does nothing, and the
        // header and list wait for the server's answer requested from onResume.
        mClub = ClubBean.readFromDB(this, mClubUuid);
        bindClub();
        // Sent before the adapter may exist: the page goes into the local table, and the loader
        // shows it once bindClub has started the loader.
        requestDocs(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked again on every return, so a change made meanwhile (an edit, a new doc) shows.
        requestClub();
    }

    private void initViews() {
        mListDocs = (MoePullToRefreshListView) findViewById(R.id.list);
        ListView list = mListDocs.getRefreshableView();
        View header = LayoutInflater.from(this).inflate(R.layout.ac_club_post_list_header, list, false);
        mIvBackground = (ImageView) header.findViewById(R.id.iv_club_background);
        mIvBackground.getLayoutParams().height = BitmapUtils.HEIGHT_CLUB_BACKGROUND;
        mIvIcon = (ImageView) header.findViewById(R.id.iv_icon);
        mTvName = (TextView) header.findViewById(R.id.tv_club_name);
        mTvNums = (TextView) header.findViewById(R.id.tv_club_nums);
        mTvContent = (TextView) header.findViewById(R.id.tv_club_content);
        mTvFollow = (TextView) header.findViewById(R.id.tv_club_follow);
        mTvEdit = (TextView) header.findViewById(R.id.tv_club_edit);
        mTvEmpty = (TextView) header.findViewById(R.id.tv_empty_info);
        mTagViews = new TagTextView[]{
                (TagTextView) header.findViewById(R.id.tag_club_1),
                (TagTextView) header.findViewById(R.id.tag_club_2),
                (TagTextView) header.findViewById(R.id.tag_club_3),
                (TagTextView) header.findViewById(R.id.tag_club_4),
                (TagTextView) header.findViewById(R.id.tag_club_5)
        };
        mTvFollow.setOnClickListener(this);
        mTvEdit.setOnClickListener(this);
        // Added as a non-selectable header, so list positions count it; the item click handler
        // below asks the list's own adapter to map positions past it.
        list.addHeaderView(header, null, false);

        // Starts with pull-down only; requestDocs turns on pull-up once a full page has come back.
        mListDocs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListDocs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refreshes both the header and the first page.
                requestClub();
                requestDocs(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Continues from the number of docs received so far: after two replies of 20 docs
                // each, it asks from index 40.
                requestDocs(mServerDocNum);
            }
        });
        mListDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's own adapter skips the header rows.
                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof DocBean) {
                    Intent intent = new Intent(ClubPostListActivity.this, DocDetailActivity.class);
                    intent.putExtra("uuid", ((DocBean) obj).uuid);
                    intent.putExtra("not_show_group_pack", false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows the club as now known. The doc list starts once the club is known, as its row style
     * follows the club (official private clubs use the official rows).
     */
    private void bindClub() {
        if (mClub == null) {
            return;
        }
        mTvTitle.setText(mClub.title);
        mTvName.setText(mClub.title);
        mTvNums.setText(getString(R.string.a_label_club_follower_doc_num, mClub.follower_num, mClub.doc_num));
        mTvContent.setText(mClub.description);
        if (mClub.icon != null) {
            mClub.icon.loadClubThumb(mIvIcon);
        }
        // A background from the last server answer wins over the club's stored list_bg, so a
        // rebind after a local change keeps it.
        FileBean background = mBackground != null ? mBackground : mClub.list_bg;
        if (background != null) {
            background.loadClubBackground(mIvBackground);
        }
        // There are five tag views: tags past the fifth are not shown and unused views are hidden,
        // so three tags show views 0 to 2 and hide 3 and 4.
        for (int i = 0; i < mTagViews.length; i++) {
            if (mClub.tag != null && i < mClub.tag.length) {
                mTagViews[i].setVisibility(View.VISIBLE);
                mTagViews[i].setTag(mClub.tag[i]);
            } else {
                mTagViews[i].setVisibility(View.GONE);
            }
        }
        // Only the creator edits the club; everyone else may join or leave it.
        boolean isCreator = AccountHelper.isLogin(this)
                && TextUtils.equals(mClub.creator_id, AccountHelper.getAccountUUID(this));
        mTvEdit.setVisibility(isCreator ? View.VISIBLE : View.GONE);
        mTvFollow.setVisibility(isCreator ? View.GONE : View.VISIBLE);
        // relation is stored as an enum ordinal, so the FOLLOWER ordinal marks a joined club.
        boolean followed = mClub.relation == ClubBean.Relation.FOLLOWER.ordinal();
        mTvFollow.setSelected(followed);
        mTvFollow.setText(followed ? R.string.clubs_label_followed : R.string.clubs_label_follow);

        // Runs once: later rebinds only pass the new club to the adapter, so the row style chosen
        // here stays for the visit.
        if (mDocAdapter == null) {
            mDocAdapter = new DocListAdapter(this, null, mClub.isOfficePrivateClub()
                    ? DocListAdapter.PostStyle.STYLE_OFFICAL_POST : DocListAdapter.PostStyle.STYLE_GROUP_POST);
            mListDocs.setAdapter(mDocAdapter);
            // The loader starts only here, so no cursor arrives until a club is known.
            getSupportLoaderManager().initLoader(LOAD_DOC, null, this);
        }
        mDocAdapter.setClubBean(mClub);
    }

    private void requestClub() {
        OtakuQuery.requestClubData(this, mClubUuid, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                ClubBean club = new ClubBean();
                club.readFromJsonContent(ClubPostListActivity.this, userfulData, true);
                try {
                    // The background is read from the raw reply; a missing or unparsable bg keeps
                    // the background already held.
                    JSONObject bg = new JSONObject(userfulData).optJSONObject("bg");
                    if (bg != null) {
                        mBackground = new FileBean(bg.optString("name"), bg.optInt("w"), bg.optInt("h"));
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                }
                // The held club is replaced as a whole by the server's version.
                mClub = club;
                // The user has now seen every doc of the club: no new-doc badge in the lists.
                DbServerDataUtils.saveClubLocalDocNum(ClubPostListActivity.this, mClubUuid, club.doc_num);
                bindClub();
            }

            @Override
            public void onFail(String errorId) {
                // A failure only shows a message; the header keeps the club already bound.
                ErrorCode.showErrorMsgByCode(ClubPostListActivity.this, errorId);
            }
        });
    }

    /**
     * index 0 refreshes the first page; the docs go into the local table, which the list shows.
     */
    private void requestDocs(final int index) {
        OtakuQuery.requestClubDocListV2(this, index, mClubUuid, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                ArrayList<DocBean> docs = DocBean.readFromJsonList(ClubPostListActivity.this, userfulData);
                // Counts from the request's own index, so a pull-down (index 0) resets it: 0 plus
                // 20 docs gives 20, and a later pull-up from 20 that gets 5 docs gives 25.
                mServerDocNum = index + docs.size();
                // A full page may have more behind it.
                mListDocs.setMode(docs.size() >= OtakuBasic.LENGTH
                        ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mListDocs.onRefreshComplete();
            }
        });
    }

    private void followOrLeave() {
        // Decided from the relation at tap time: a non-follower joins, a follower leaves.
        final boolean follow = mClub.relation != ClubBean.Relation.FOLLOWER.ordinal();
        OtakuBasic.ReqResultCallback callback = new PgDlgReqHandler(this, null) {
            @Override
            public void onSuccess(String userfulData) {
                mClub.relation = (follow ? ClubBean.Relation.FOLLOWER : ClubBean.Relation.NONE).ordinal();
                // The count changes by one locally, so 10 followers become 11 on joining, and the
                // club is written back so the stored row matches the new state.
                mClub.follower_num += follow ? 1 : -1;
                mClub.writeToDB(ClubPostListActivity.this, false);
                bindClub();
                ViewUtils.showToast(ClubPostListActivity.this,
                        follow ? R.string.clubs_msg_follow_success : R.string.clubs_msg_unfollow_success);
            }

            @Override
            public void onFail(String errorId) {
                // The generic join or leave failure toast shows only when showErrorMsgByCode
                // returns false for the error id.
                if (!ErrorCode.showErrorMsgByCode(ClubPostListActivity.this, errorId)) {
                    ViewUtils.showToast(ClubPostListActivity.this,
                            follow ? R.string.clubs_msg_follow_fail : R.string.clubs_msg_unfollow_fail);
                }
            }
        };
        if (follow) {
            // Joining and leaving go through different request helpers, both reporting to the same
            // callback.
            ClubTask.followClub(this, mClubUuid, callback);
        } else {
            OtakuCommand.unfollowClub(this, mClubUuid, callback);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_menu_1) {
            mMenuClub.show(v);
        } else if (id == R.id.tv_club_follow) {
            // The action is handed to checkLoginAndDo as a Runnable, so joining or leaving goes
            // through its login check.
            DialogUtils.checkLoginAndDo(this, new Runnable() {
                @Override
                public void run() {
                    followOrLeave();
                }
            });
        } else if (id == R.id.tv_club_edit) {
            Intent intent = new Intent(this, CreateClubActivity.class);
            // Opens the club editor in edit mode for this club; onResume asks for the club again
            // when the user comes back.
            intent.putExtra(CreateClubActivity.EXTRA_KEY_ACTION, CreateClubActivity.EXTRA_VALUE_EDIT_DOC);
            intent.putExtra(EXTRA_KEY_UUID, mClubUuid);
            startActivity(intent);
        }
    }

    /**
     * The two arguments fill the two ? in order: the uuid goes into club_id=? and "Y" into the
     * sort's top_status IS ?.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Pinned docs first, then newest first; a doc just written has no top_status yet.
        return new CursorLoader(this, Acg.Doc.CONTENT_URI, null, "club_id=?",
                new String[]{mClubUuid, "Y"}, "top_status IS ? DESC, create_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mDocAdapter.swapCursor(data);
        // The empty notice lives in the header, so it shows above an otherwise empty list when the
        // club has no stored docs.
        mTvEmpty.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to one the loader is releasing.
        mDocAdapter.swapCursor(null);
    }
}
