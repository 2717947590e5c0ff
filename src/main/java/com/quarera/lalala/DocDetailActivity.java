/*
 * Shows one document and its comments in a single pull-to-refresh list, where row 0 is the
 * document panel and every later row is a comment. On creation the cached document and comments
 * are read from the local provider, and server requests for details, comments, counts, tags and
 * club data are started. Each callback updates the shared state (mDocBean, mCommentBeans, mTags,
 * mClubCreatorUUID), writes the new values back through DbServerDataUtils, and then refreshes the
 * adapter or the document panel. One input box serves both new comments and new tag labels, chosen
 * by mIsLabel, and hiding the keyboard resets it to comment mode. mDocPack stays null until the
 * adapter first inflates the document row, so code that reaches the panel must wait for that.
 */
package com.quarera.lalala;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.DocTagBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.imgloader.GifLoadTask;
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
import com.quarera.menu.MenuItem;
import com.quarera.menu.PopupListMenu;
import com.quarera.menu.PopupListMenu.MenuItemClickListener;
import com.quarera.menu.PopupMenuItems;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.FileUtil;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.SoftKeyboardUtils;
import com.quarera.utils.SquareShareDialogControl;
import com.quarera.utils.StringUtils;
import com.quarera.utils.UMUtil;
import com.quarera.utils.ViewUtils;
import com.quarera.utils.provider.SharedApps;
import com.quarera.view.DocLabelView;
import com.quarera.view.KeyboardListenerLayout;
import com.quarera.view.KeyboardListenerLayout.onKeyboardChangeListener;
import com.quarera.view.MoePullToRefreshListView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is itself the click listener for the gift and send buttons, and also for the input
 * box. onClick picks the action by view id.
 */
public class DocDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Limits used only by the social-SDK share path: at most this many characters of content
     * become the title when the document has no title.
     */
    private static int sTitleLength = 20;
    /**
     * At most this many leading characters of the content are passed as the share body to
     * UMUtil.shareUM.
     */
    private static int sContentLength = 30;
    /**
     * Boolean extra, default false. When true, the soft keyboard opens on the comment box one
     * second after creation.
     */
    public static final String EXTRA_KEY_INPUT_COMMENT = "inmput_dfonfceemt";
    /**
     * Boolean extra, default true. When false, bindClubData hides the club header and takes the
     * action bar title from the local club record instead.
     */
    public static final String EXTRA_KEY_SHOW_GROUP_PACK = "not_show_group_pack";
    public static final String EXTRA_KEY_COMMENT_UUID = "comment_uuid";
    private static final String TAG = "PostDetailActivity";

    private static final int LOAD_POST_COMMENT = 1001;
    /**
     * Resource id used as a view-tag key. Each document image view stores its zero-based index
     * under it, for the preview screen.
     */
    private static final int ID_DOC_IMAGE_PREVIEW = R.id.doc_image_preview;
    /**
     * Menu item ids that the popup menu listener dispatches on. They only need to differ from each
     * other.
     */
    private static final int MENU_DELETE = 101;
    private static final int MENU_REPORT = 102;
    private static final int MENU_SHARE = 103;
    private static final int MENU_TOP = 104;
    public static final int TAG_SEND_LABEL = 1;
    public static final int TAG_SEND_COMMEND = 2;
    private PopupListMenu mMenu;
    private MoePullToRefreshListView mDocCommentList;
    private KeyboardListenerLayout mKlCommentBoard;
    private View mRlEmptyDocLoading;
    private EditText mEdtCommentInput;
    private View mIvSendGift;
    private View mTvSendComment;
    private View mIvLoliLeg;
    private DocCommentAdapter mCommentAdapter;
    private DocBean mDocBean;
    /**
     * Comment list in display order. Adapter position p maps to index p - 1 because row 0 is the
     * document. A first-page load replaces this reference, and later pages append to it.
     */
    private ArrayList<DocCommentBean> mCommentBeans = new ArrayList<DocCommentBean>();
    /**
     * Each document image path is appended here whenever the panel builds its image views.
     */
    private ArrayList<String> mImages = new ArrayList<String>();
    private String mDocUuid;
    /**
     * Creator of the comment being replied to. It is set by tapping a comment or by the Reply
     * popup item, copied into the new comment's reply fields, and cleared when the keyboard hides.
     */
    private PersonBean mReplyTo;
    /**
     * Owner of the document's club. It decides whether the Top menu item is offered and where the
     * owner flags appear. It comes from the cached club bean or from the club request, and stays
     * null otherwise.
     */
    private String mClubCreatorUUID;
    /**
     * Views of the document row, created by the adapter the first time row 0 is inflated and
     * replaced whenever that row is inflated again.
     */
    private DocPack mDocPack;
    private ArrayList<GifDrawable> mGifDrawables = new ArrayList<>();
    private MediaController mGifController;
    private TextView mTvEmptyInfo;
    /**
     * True while the input box is collecting a tag label rather than a comment. It changes what
     * the send button does and turns on the 15-character cap.
     */
    private boolean mIsLabel;
    /**
     * Created in initViews and only changed in place (clear/addAll, add, remove), never
     * reassigned. The same object handed to the label view and to mDocBean.doc_tags therefore
     * stays current.
     */
    private ArrayList<DocTagBean> mTags;
    private boolean mShowClubPack;
    private boolean mShowCommentPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_post_detail);
        // Both extras are read before the views are built, because initViews and bindClubData
        // depend on them.
        mShowClubPack = getIntent().getBooleanExtra(EXTRA_KEY_SHOW_GROUP_PACK, true);
        mShowCommentPack = getIntent().getBooleanExtra(EXTRA_KEY_INPUT_COMMENT, false);
        mGifController = new MediaController(DocDetailActivity.this);

        // The order matters. loadDbData fills mDocBean and mClubCreatorUUID, which the action bar
        // title and the menu need. initViews must run before updateLikeView, which touches
        // mIvSendGift.
        loadDbData();
        initActionBar();
        initViews();
        initPopupMenus();
        updateLikeView();

        if (mShowCommentPack) {
            // The one-second delay gives the layout time to attach before the keyboard is asked
            // for. Without it the request may be ignored.
            mEdtCommentInput.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SoftKeyboardUtils.showSoftKeyboard(DocDetailActivity.this, mEdtCommentInput);
                    LogUtils.LOGD(TAG, "show comment pack");
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open comment popup so it does not stay attached to a window that is going
        // away.
        mCommentAdapter.dismissPopupWindow();
    }

    private void initActionBar() {
        initNormalActionBar();
        // With no cached document, the title stays empty until bindClubData sets it from the club
        // data.
        if (mDocBean != null)
            mTvTitle.setText(DbServerDataUtils.getClubTitle(this, mDocBean.club_id));

        mIvMenu1.setImageResource(R.drawable.ic_menu_loli);
        mIvMenu1.setVisibility(View.VISIBLE);
        mIvMenu1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup menu is anchored under the action bar icon.
                mMenu.showMenu(mIvMenu1);
            }
        });
    }

    private void initPopupMenus() {
        // The menu is built once from cached state. Top appears only for the club creator and is
        // added first, because setTopDoc relabels item 0. Delete appears only for the document's
        // creator. Report appears for everyone else, including logged-out users. Share is left out
        // when share_status is "N".
        PopupMenuItems items = new PopupMenuItems(this);
        boolean isMyDoc = false;
        if (mDocBean != null && AccountHelper.isLogin(this)) {
            String account = AccountHelper.getAccountUUID(this);
            if (TextUtils.equals(account, mClubCreatorUUID)) {
                String s = mDocBean.isTopDoc() ? getString(R.string.a_label_cancel_top) : getString(R.string.a_label_set_top);
                MenuItem item = new MenuItem(MENU_TOP, s);
                items.addMenuItem(item);
            }
            if (mDocBean == null || !"N".equals(mDocBean.share_status)){
                MenuItem item = new MenuItem(MENU_SHARE, getString(R.string.a_label_share));
                items.addMenuItem(item);
            }
            if (TextUtils.equals(account, mDocBean.creator_id)) {
                MenuItem item = new MenuItem(MENU_DELETE, getString(R.string.a_label_delete));
                items.addMenuItem(item);
                isMyDoc = true;
            }
        } else {
            if (mDocBean == null || !"N".equals(mDocBean.share_status)){
                MenuItem item = new MenuItem(MENU_SHARE, getString(R.string.a_label_share));
                items.addMenuItem(item);
            }
        }

        if (!isMyDoc) {
            MenuItem item = new MenuItem(MENU_REPORT, getString(R.string.a_label_jubao));
            items.addMenuItem(item);
        }

        // The items are fixed from here on. Later changes to the top state only rename an existing
        // item and never rebuild the list.
        mMenu = new PopupListMenu(this, items);
        mMenu.setMenuItemClickListener(new MenuItemClickListener() {

            // Each menu id maps to exactly one action. Ids that match none are ignored.
            @Override
            public void OnMenuItemClick(int itemId) {
                if (itemId == MENU_DELETE) {
                    deleteMyDoc();
                } else if (itemId == MENU_REPORT) {
                    reportDoc();
                } else if (itemId == MENU_SHARE) {
                    shareDoc();
                } else if (itemId == MENU_TOP) {
                    setTopDoc();
                }
            }
        });

    }

    /**
     * Reads the club owner from the cached club bean. If the document or its club bean is missing,
     * the field keeps its previous value.
     */
    private void getClubCreatorId() {
        if (mDocBean != null && mDocBean.club_bean != null) {
            mClubCreatorUUID = mDocBean.club_bean.creator_id;
        }
    }

    private void loadDbData() {
        // The document uuid arrives in the "uuid" extra. With no uuid, mDocBean stays null but the
        // server requests below still go out with that value.
        mDocUuid = getIntent().getStringExtra("uuid");
        if (!TextUtils.isEmpty(mDocUuid)) {
            mDocBean = DocBean.readFromDB(this, mDocUuid);
            if (mDocBean != null) {
                // The read time is recorded only when a cached copy of the document exists.
                DbServerDataUtils.saveDocReadTime(this, mDocUuid);
            }
        }

        // The server requests start here so their replies can replace the cached state read below.
        // requestComment(0) swaps in the server's first page.
        requestDocInfo();
        requestComment(0);

        getClubCreatorId();

        // Cached comments for this post, excluding frozen (deleted) ones, oldest first. New
        // comments therefore belong at the bottom, where sendComment scrolls.
        Cursor cursor = getContentResolver().query(Acg.DocComment.CONTENT_URI, null, "post_id=? and frozen_status!=?", new String[]{mDocUuid, "Y"}, "create_time ASC");
        if (cursor != null) {
            // A fresh list replaces the initial one. If the query returns a null cursor, the empty
            // list from field initialisation stays.
            mCommentBeans = new ArrayList<>();
            DocCommentBean bean;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    bean = DocCommentBean.readFromDB(this, cursor);
                    mCommentBeans.add(bean);
                }
            }
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to UMUtil so the social share SDK can complete its
        // callbacks.
        UMUtil.onBackResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_comment_smiles) {
            sendGift();
        } else if (id == R.id.iv_comment_send) {
            // The send button is shared: in label mode it creates a tag, otherwise it posts a
            // comment.
            if (mIsLabel) {
                sendLabel();
            } else {
                sendComment();
            }
        }
    }

    /**
     * The checks run in order: network, then document loaded, then login. The login check may show
     * a dialog, and any failure stops silently. On success the server reply is taken as the new
     * tag's uuid, and the tag is recorded as already plussed by this user with a count of 1.
     */
    private void createLabel(final String tagName) {
        if (!EnviromentUtils.checkNetworkAndShowError(this)) {
            return;
        }
        if (mDocBean == null) {
            return;
        }
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }
        OtakuCommand.createDocTag(this, mDocBean.uuid, tagName, new PgDlgReqHandler(this, null) {
            @Override
            public void onSuccess(String userfulData) {
                DocTagBean bean = new DocTagBean();
                bean.plus_flag = true;
                bean.uuid = userfulData;
                bean.tag_name = tagName;
                bean.plus_num = 1;
                // The new tag goes at the end of the shared list. The label view is refreshed, and
                // the whole list is saved as JSON under "doc_tags".
                mTags.add(bean);
                mDocPack.mDvLabelRoot.notifyAdapter();
                DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "doc_tags", DocTagBean.toJsonString(mTags), true);
            }

            @Override
            public void onFail(String errorId) {
            }
        });
    }

    /**
     * There is no network check here because createLabel performs it. The text watcher has already
     * kept the label to 15 characters at most.
     */
    private void sendLabel() {
        if (mDocBean == null) {
            return;
        }
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }
        // An empty label only shows a toast. It never reaches the server.
        String label = mEdtCommentInput.getText().toString();
        if (!TextUtils.isEmpty(label)) {
            SoftKeyboardUtils.dismissSoftKeyboard(this);
            createLabel(label);
        } else {
            ViewUtils.showCenterToast(this, R.string.a_msg_doc_comment_not_empty);
        }
    }

    /**
     * A comment is only sent when a document is loaded, the user is logged in and the text is
     * non-empty.
     */
    private void sendComment() {
        if (mDocBean == null) {
            return;
        }
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }
        String comment = mEdtCommentInput.getText().toString();
        if (!TextUtils.isEmpty(comment)) {
            SoftKeyboardUtils.dismissSoftKeyboard(this);

            // The comment bean is built locally first. The creator is read from the local person
            // table, create_time uses the device clock, and frozen_status "N" keeps it inside the
            // provider query used in loadDbData.
            final DocCommentBean bean = new DocCommentBean();
            bean.creator_id = AccountHelper.getAccountUUID(this);
            bean.creator = PersonBean.readFromDB(this, bean.creator_id);
            bean.post_id = mDocBean.uuid;
            bean.club_id = mDocBean.club_id;
            bean.content = comment;
            bean.create_time = System.currentTimeMillis();
            bean.frozen_status = "N";

            // When a reply target is set, both its uuid and the person object are stored, so the
            // adapter can show the reply prefix.
            if (mReplyTo != null) {
                bean.reply_to = mReplyTo.uuid;
                bean.reply_person = mReplyTo;
            }

            // The reply string is taken as the new comment's uuid. A second request then fetches
            // the user's own profile for level and level colour. The comment is saved and shown
            // only after that request also succeeds, while the input clear, toast and count
            // refresh happen at once.
            OtakuCommand.createComment(this, bean, new PgDlgReqHandler(DocDetailActivity.this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    final String commentUuid = userfulData;
                    OtakuQuery.requestSelfData(DocDetailActivity.this, new BasicRequsestCallback() {

                        @Override
                        public void onSuccess(String userfulData) {
                            PersonBean myself = new PersonBean();
                            myself.readFromJsonContent(DocDetailActivity.this, userfulData);
                            bean.create_user_level_color = myself.level_color;
                            bean.create_user_level = myself.level;
                            bean.uuid = commentUuid;

                            bean.writeToDB(DocDetailActivity.this);
                            mCommentBeans.add(bean);
                            mCommentAdapter.notifyDataSetChanged();
                            // Posted to the list so the scroll runs after the adapter change has
                            // been laid out. Selecting position getCount() moves the list to its
                            // last row.
                            mDocCommentList.post(new Runnable() {

                                @Override
                                public void run() {
                                    mDocCommentList.getRefreshableView().setSelection(mDocCommentList.getRefreshableView().getCount());
                                }
                            });
                        }
                    });
                    // The text is cleared, but the reply target stays until the keyboard is
                    // hidden.
                    mEdtCommentInput.setText("");
                    ViewUtils.showCenterToast(getApplicationContext(), R.string.a_msg_send_comment_success);
                    requestDocNum();
                }

                @Override
                public void onFail(String errorId) {
                    // The generic failure toast appears only when showErrorMsgByCode returns false
                    // for this error id.
                    if (!ErrorCode.showErrorMsgByCode(getApplicationContext(), errorId)) {
                        ViewUtils.showCenterToast(getApplicationContext(), R.string.a_msg_send_comment_fail);
                    }
                }
            });

        } else {
            ViewUtils.showCenterToast(this, R.string.a_msg_doc_comment_not_empty);
        }
    }

    /**
     * The server JSON is merged into the cached bean, or into a new one, and written to the
     * database before anything is shown. An empty uuid or frozen_status "Y" means the document is
     * gone, so the screen closes.
     */
    private void requestDocInfo() {
        OtakuQuery.requestDocDetails(this, mDocUuid, new BasicRequsestCallback() {

            @Override
            public void onSuccess(String userfulData) {
                // oriVersion starts at 0 for a document that was not cached, so any positive
                // server version counts as newer.
                boolean isNewDoc = false;
                int oriVersion = 0;
                if (mDocBean == null) {
                    mDocBean = new DocBean();
                    isNewDoc = true;
                } else {
                    oriVersion = mDocBean.version;
                }
                mDocBean.readFromJsonContent(DocDetailActivity.this, userfulData);
                mDocBean.writeToDB(DocDetailActivity.this, true);

                if (TextUtils.isEmpty(mDocBean.uuid) || "Y".equals(mDocBean.frozen_status)) {
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_doc_has_deleted);
                    finish();
                } else {
                    // The view is redrawn only when the version grew. For example, cached version
                    // 3 and server version 4 redraws, while 4 and 4 does not. With no panel yet,
                    // notifyDataSetChanged raises the adapter count from 0 and inflates row 0.
                    if (mDocBean.version > oriVersion) {
                        if (mDocPack == null) {
                            mCommentAdapter.notifyDataSetChanged();
                        } else {
                            mDocPack.bindViews();
                        }
                    }

                    updateLikeView();

                    // Club data is fetched when the club header is shown, or when the document had
                    // no cached copy, since the owner and the title may be unknown.
                    if (mShowClubPack || isNewDoc)
                        OtakuQuery.requestClubData(DocDetailActivity.this, mDocBean.club_id, new BasicRequsestCallback() {

                            @Override
                            public void onSuccess(String userfulData) {
                                ClubBean bean = new ClubBean();
                                bean.readFromJsonContent(DocDetailActivity.this, userfulData, false);
                                bean.writeToDB(DocDetailActivity.this, false);
                                mDocBean.club_bean = bean;
                                // Storing the club owner here lets the following rebind and notify
                                // update the owner flags on the document and on every comment.
                                mClubCreatorUUID = bean.creator_id;
                                mDocPack.bindClubData();
                                mCommentAdapter.notifyDataSetChanged();
                            }
                        });

                    // Counts and tags come from their own requests, so they can change without the
                    // document version changing.
                    requestDocNum();
                    requestTags();
                }
            }

            @Override
            public void onFail(String errorId) {
                // Other errors get only the default handling. A not-found error marks the document
                // frozen locally, creating a stub bean if needed, and closes the screen.
                super.onFail(errorId);
                if ("ERR_QUERY_NOT_FOUND".equals(errorId)) {
                    if (mDocBean == null) {
                        mDocBean = new DocBean();
                        mDocBean.uuid = mDocUuid;
                    }
                    mDocBean.frozen_status = "Y";
                    mDocBean.writeToDB(DocDetailActivity.this, true);
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_doc_has_deleted);
                    DocDetailActivity.this.finish();
                }
            }
        });
    }

    /**
     * Two separate requests, one for the gift count and one for the comment count. Each reply must
     * parse as an integer: a non-numeric reply is caught and logged, and the bean keeps its old
     * value. The text views are updated only when the panel exists, but the value is always saved.
     */
    private void requestDocNum() {

        OtakuQuery.requestDocGiftNum(this, mDocUuid, new BasicRequsestCallback() {

            @Override
            public void onSuccess(String userfulData) {
                try {
                    int num = Integer.parseInt(userfulData);
                    mDocBean.gift_num = num;
                    if (mDocPack != null) {
                        // The gift count is inserted into the a_label_receive_gift format string.
                        mDocPack.mTvGiftNum.setText(getString(R.string.a_label_receive_gift, mDocBean.gift_num));
                    }
                    DbServerDataUtils.saveDocValue(getApplicationContext(), mDocBean.uuid, "gift_num", num, true);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, e);
                }

            }
        });

        OtakuQuery.requestDocCommentNum(this, mDocUuid, new BasicRequsestCallback() {

            @Override
            public void onSuccess(String userfulData) {
                try {
                    int num = Integer.parseInt(userfulData);
                    mDocBean.comment_num = num;
                    if (mDocPack != null) {
                        // The comment label and the count are joined with a single space.
                        mDocPack.mTvCommentNum.setText(getString(R.string.a_label_comment) + " " + mDocBean.comment_num);
                    }
                    DbServerDataUtils.saveDocValue(getApplicationContext(), mDocBean.uuid, "comment_num", num, true);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, e);
                }
            }
        });
    }

    /**
     * index is the number of comments already held, and 0 means the first page. A page shorter
     * than OtakuBasic.LENGTH means nothing remains, so pull-up is turned off. A full page turns it
     * on, allowing the next load.
     */
    private void requestComment(final int index) {
        ClubTask.requestDocComments(this, mDocUuid, index, new BasicRequsestCallback() {

            @Override
            public void onSuccess(String userfulData) {
                ArrayList<DocCommentBean> bean = DocCommentBean.readFromJsonList(DocDetailActivity.this, userfulData);
                mDocCommentList.onRefreshComplete();
                if (bean.size() < OtakuBasic.LENGTH) {
                    mDocCommentList.setMode(Mode.PULL_FROM_START);
                } else {
                    mDocCommentList.setMode(Mode.BOTH);
                }

                // On the first page the parsed list becomes mCommentBeans outright, dropping
                // comments that were only cached locally.
                if (index == 0) {
                    mCommentBeans.clear();
                    mCommentBeans = bean;
                } else {
                    // Later pages are appended in order, skipping any comment whose uuid is
                    // already present. This prevents duplicates when comments were added since the
                    // previous page, for example by sendComment.
                    if (bean.size() > 0) {
                        for (DocCommentBean comm : bean) {
                            boolean repeat = false;
                            for (DocCommentBean has : mCommentBeans) {
                                if (TextUtils.equals(has.uuid, comm.uuid)) {
                                    repeat = true;
                                    break;
                                }
                            }
                            if (!repeat) {
                                mCommentBeans.add(comm);
                            }
                        }
                    }
                }

                // The list is redrawn in both cases.
                mCommentAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Replaces the tag list contents in place, links them to the bean, refreshes the label view if
     * the panel exists, and saves the raw reply JSON. Failures leave the current tags unchanged.
     */
    private void requestTags() {
        OtakuQuery.requestDocTags(this, mDocBean.uuid, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                ArrayList<DocTagBean> tags = DocTagBean.readFromJsonString(userfulData);
                mTags.clear();
                mTags.addAll(tags);
                mDocBean.doc_tags = mTags;
                if (mDocPack != null)
                    mDocPack.mDvLabelRoot.notifyAdapter();
                DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "doc_tags", userfulData, true);
            }

            @Override
            public void onFail(String errorId) {

            }
        });
    }

    /**
     * Drives the pull-to-refresh gestures. onPreExecute runs on the UI thread and starts the real
     * requests, the background step only waits, and onPostExecute ends the refresh indicator. A
     * requestComment reply may end it sooner.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private boolean mIsPullDown;

        GetDataTask(boolean isPullDown) {
            mIsPullDown = isPullDown;
        }

        @Override
        protected void onPreExecute() {
            if (mIsPullDown) {
                // A pull-down reloads everything: document, tags and the first comment page.
                requestDocInfo();
                requestTags();
                requestComment(0);
            } else {
                // getCount includes the document row, so this passes the number of comments as the
                // offset. For example, 25 comments give a count of 26 and request index 25.
                requestComment(mCommentAdapter.getCount() - 1);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Simulates a background job.
            if (mIsPullDown) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Ends the indicator after the wait, even when the comment request failed and never
            // ended it.
            mDocCommentList.onRefreshComplete();
        }
    }

    /**
     * Toggles the user's like on the document. After the network, document and login checks, the
     * current hasNiced state chooses between the unlike and like requests. Each success flips
     * nice_status, moves gift_num by one, saves both values and updates the button.
     */
    private void sendGift() {
        if (!EnviromentUtils.checkNetworkAndShowError(this)) {
            return;
        }
        if (mDocBean == null) {
            return;
        }
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }

        if (mDocBean.hasNiced()) {
            OtakuCommand.disLikeDoc(this, mDocBean.uuid, mDocBean.club_id, 1, new PgDlgReqHandler(DocDetailActivity.this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    mDocBean.nice_status = "N";
                    // The count is changed locally rather than fetched again. For example, 12
                    // gifts become 11 after an unlike.
                    mDocBean.gift_num--;
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "nice_status", mDocBean.nice_status, false);
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "gift_num", mDocBean.gift_num, true);
                    updateLikeView();
                    ViewUtils.showSuperToast(DocDetailActivity.this, R.string.a_msg_minus_one, R.drawable.ic_like_normal, R.drawable.bg_rect_white_border_cyan_pressed);
                }

                @Override
                public void onFail(String errorId) {
                    // The local fallback toast appears only when showErrorMsgByCode returns false.
                    if (!ErrorCode.showErrorMsgByCode(DocDetailActivity.this, errorId)) {
                        ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_dislike_fail);
                    }
                }
            });
        } else {

            OtakuCommand.likeDoc(this, mDocBean.uuid, mDocBean.club_id, 1, new PgDlgReqHandler(DocDetailActivity.this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    mDocBean.nice_status = "Y";
                    mDocBean.gift_num++;
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "nice_status", mDocBean.nice_status, false);
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "gift_num", mDocBean.gift_num, true);
                    updateLikeView();
                    ViewUtils.showSuperToast(DocDetailActivity.this, R.string.a_msg_plus_one, R.drawable.ic_like_pressed, R.drawable.bg_rect_white_border_cyan_pressed);
                }

                @Override
                public void onFail(String errorId) {
                    if (!ErrorCode.showErrorMsgByCode(DocDetailActivity.this, errorId)) {
                        // This error id gets its own message. It is checked only after the shared
                        // error handler has declined to show one.
                        if ("ERR_DOMAIN_CLUB_DOC_NICE_EMPTY_NICE".equals(errorId)) {
                            ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_send_gift_no_jiecao);
                        } else {
                            ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_send_gift_fail);
                        }

                    }
                }
            });
        }
    }

    /**
     * Available only to the document's creator through the menu. On success the document is frozen
     * locally, and observers of its uuid URI are notified so other lists drop it before this
     * screen closes.
     */
    private void deleteMyDoc() {
        OtakuCommand.deleteDoc(DocDetailActivity.this, mDocUuid, new PgDlgReqHandler(this, R.string.a_msg_deleting) {

            @Override
            public void onSuccess(String userfulData) {
                ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_doc_delete_success);
                DbServerDataUtils.frozenDoc(DocDetailActivity.this, mDocUuid);
                getContentResolver().notifyChange(Uri.withAppendedPath(Acg.Doc.CONTENT_UUID, mDocUuid), null);
                finish();
            }

            @Override
            public void onFail(String errorId) {
                // The shared command-error handling runs first, and the failure toast is always
                // shown after it.
                ErrorCode.handleCommandError(DocDetailActivity.this, errorId);
                ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_doc_delete_fail);
            }
        });
    }

    /**
     * Deletes a comment the user owns. On success it is frozen locally so the provider query skips
     * it later, the counts are fetched again, and the bean is removed from the in-memory list
     * before the redraw.
     */
    private void deleteComment(final DocCommentBean bean) {
        OtakuCommand.deleteComment(DocDetailActivity.this, bean.uuid, new PgDlgReqHandler(this, R.string.a_msg_deleting) {

            @Override
            public void onSuccess(String userfulData) {
                ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_comment_delete_success);
                DbServerDataUtils.frozenDocComment(DocDetailActivity.this, bean.uuid);
                requestDocNum();
                mCommentBeans.remove(bean);
                mCommentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String errorId) {
                ErrorCode.handleCommandError(DocDetailActivity.this, errorId);
                ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_comment_delete_fail);
            }
        });
    }

    /**
     * Toggles the document's pinned state for the club owner. The current isTopDoc value picks the
     * cancel or set request, and each success saves the new top_status and renames the menu entry
     * to the opposite action.
     */
    private void setTopDoc() {
        if (mDocBean.isTopDoc()) {
            OtakuCommand.cancelTopDoc(DocDetailActivity.this, mDocBean.club_id, mDocUuid, new PgDlgReqHandler(this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_club_cancel_top_doc_success);
                    mDocBean.top_status = "N";
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocUuid, "top_status", "N", true);
                    mMenu.getCurrentMenuItems().getItem(0).setmItemText(DocDetailActivity.this.getString(R.string.a_label_set_top));
                }

                @Override
                public void onFail(String errorId) {
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_club_cancel_top_doc_fail);

                }
            });
        } else {
            OtakuCommand.setTopDoc(DocDetailActivity.this, mDocBean.club_id, mDocUuid, new PgDlgReqHandler(this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_club_set_top_doc_success);
                    mDocBean.top_status = "Y";
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocUuid, "top_status", "Y", true);
                    mMenu.getCurrentMenuItems().getItem(0).setmItemText(DocDetailActivity.this.getString(R.string.a_label_cancel_top));
                }

                @Override
                public void onFail(String errorId) {
                    // The server reports when the club's limit of pinned documents is reached.
                    // That case gets its own message, and every other error gets a generic one.
                    if ("ERR_DOMAIN_CLUB_DOC_TOP_OVER_SIZE".equals(errorId)) {
                        ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_club_set_top_doc_max_size_fail);
                    } else {
                        ViewUtils.showToast(DocDetailActivity.this, R.string.a_msg_club_set_top_doc_fail);
                    }
                }
            });
        }
    }

    /**
     * Sharing is skipped when share_status is "N". The plain-text intent uses up to 10 characters
     * of content as the subject. For example, "abcdefghijkl" becomes "abcdefghij...", and the text
     * adds the document URL.
     */
    private void shareDoc() {
        if (mDocBean != null && !"N".equals(mDocBean.share_status)) {
            String content = mDocBean.content == null ? "" : mDocBean.content;
            if (content.length() > 10) {
                content = content.substring(0, 10) + "...";
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, content);
            intent.putExtra(Intent.EXTRA_TEXT, content + " " + mDocBean.getUrl());
            LogUtils.LOGD(TAG, "go2Share share content");
            SquareShareDialogControl.ShareListener shareListener = new SquareShareDialogControl.ShareListener() {

                @Override
                public void onUMShare(SHARE_MEDIA mPlatformType, Intent shareIntent) {
                    // A null platform does nothing. Otherwise the title falls back to the first
                    // sTitleLength characters of the content, and the body keeps at most
                    // sContentLength. For example, 45 characters with no title give a 20-character
                    // title and a 30-character body, while 12 characters give 12 for both.
                    if (mPlatformType != null) {
                        String content = mDocBean.content;
                        String title = mDocBean.title;
                        if (!TextUtils.isEmpty(content)) {
                            int contentLenght = content.length();
                            if (TextUtils.isEmpty(title)) {
                                title = content.substring(0, sTitleLength > contentLenght ? contentLenght : sTitleLength);
                            }
                            contentLenght = sContentLength > contentLenght ? contentLenght : sContentLength;
                            content = content.substring(0, contentLenght);
                        }
                        // The first document image is shared when there is one. Otherwise the
                        // launcher icon is sent as a resource.
                        String imgPath = "";
                        if (mDocBean.icon != null && mDocBean.icon.size() > 0) {
                            imgPath = mDocBean.icon.get(0).path;
                        }
                        UMUtil.UMShareListener listener = new UMUtil.UMShareListener() {

                            @Override
                            public void onSuccess() {
                                // A successful social share is reported to the server for this
                                // document.
                                OtakuCommand.shareScore(DocDetailActivity.this, mDocUuid, 1, null);

                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFail() {

                            }
                        };
                        if (!TextUtils.isEmpty(imgPath)) {
                            UMUtil.shareUM(mPlatformType, title, content, mDocBean.getUrl(), DocDetailActivity.this, imgPath, listener);
                        } else {
                            UMUtil.shareUM(mPlatformType, title, content, mDocBean.getUrl(), DocDetailActivity.this, R.drawable.ic_launcher, listener);
                        }
                    }
                }

                @Override
                public boolean onSpecialItemShare(Intent intent, String category, String component) {
                    return false;
                }

                @Override
                public boolean isUseUMSdkShare() {
                    return true;
                }

                @Override
                public void go2Share(Intent shareIntent) {
                    // Logs the chosen app's package and class when the intent names one. Any
                    // exception from starting the activity is logged rather than allowed to close
                    // the screen.
                    try {
                        if (shareIntent.getComponent() != null) {
                            String shareApp = shareIntent.getComponent().getPackageName() + "/" + shareIntent.getComponent().getShortClassName();
                            LogUtils.LOGD(TAG, "EVENT_SHARE_TO_APP_WHICH : " + shareApp);
                        }
                        startActivity(shareIntent);
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }
                }
            };
            SquareShareDialogControl.getInstance().showSquareShareDialog(this, intent, SharedApps.TYPE_TEXT, shareListener);
        }
    }

    private void reportDoc() {
        // The report screen takes the uuid and a type: 0 for a document, 1 for a comment in
        // mOpListener.
        Intent intent = new Intent(this, JuBaoActivity.class);
        intent.putExtra("uuid", mDocUuid);
        intent.putExtra("extra_jubao_type", 0);

        startActivity(intent);

    }

    private void initViews() {
        // mTags is created before any callback or label view can use it.
        mTags = new ArrayList<>();

        mIvLoliLeg = findViewById(R.id.iv_loli_leg);

        mDocCommentList = (MoePullToRefreshListView) findViewById(R.id.list_doc_comments);

        mDocCommentList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down and pull-up both go through GetDataTask. Only the flag differs.
                new GetDataTask(true).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetDataTask(false).execute();
            }
        });

        // Pull-up starts disabled. requestComment turns it on once a full page arrives.
        mDocCommentList.setMode(Mode.PULL_FROM_START);
        mRlEmptyDocLoading = findViewById(R.id.rl_doc_loading);

        // While mDocBean is null the adapter reports no rows, so this loading view is shown in
        // place of the list.
        mDocCommentList.setEmptyView(mRlEmptyDocLoading);

        mCommentAdapter = new DocCommentAdapter();
        mDocCommentList.setAdapter(mCommentAdapter);

        mDocCommentList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 returns a null item, so only comment rows reach the reply setup.
                Object object = parent.getAdapter().getItem(position);
                if (object != null && object instanceof DocCommentBean) {
                    DocCommentBean bean = (DocCommentBean) object;
                    // The reply target becomes the comment's creator. A comment with no creator
                    // object clears any earlier target and leaves the input unchanged.
                    mReplyTo = bean.creator;
                    if (mReplyTo != null) {
                        mEdtCommentInput.setText("");
                        mEdtCommentInput.setHint("回复 " + mReplyTo.name + ": ");
                        mEdtCommentInput.requestFocus();
                        SoftKeyboardUtils.showSoftKeyboard(DocDetailActivity.this, mEdtCommentInput);
                    }
                }
            }

        });

        mDocCommentList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a comment copies its raw content, without the reply prefix, to
                // the clipboard. Returning false leaves the event unconsumed.
                Object object = parent.getAdapter().getItem(position);
                if (object != null && object instanceof DocCommentBean) {
                    DocCommentBean bean = (DocCommentBean) object;
                    String content = bean.content;
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("回复内容", content);
                    cmb.setPrimaryClip(mClipData);
                    ViewUtils.showToast(DocDetailActivity.this, R.string.a_label_level_copy_success);
                }
                return false;
            }
        });

        mEdtCommentInput = (EditText) findViewById(R.id.edt_comment_input);
        mEdtCommentInput.setOnClickListener(this);
        mEdtCommentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In label mode the text is cut to 15 characters and the cursor is kept where
                // possible. For example, typing a 16th character at the end gives a selection end
                // of 16, which is clamped to 15. The setText call runs this watcher again, but at
                // length 15 it stops.
                if (mIsLabel) {
                    Editable editable = mEdtCommentInput.getText();
                    int len = editable.length();
                    if (len > 15) {
                        int selEndIndex = Selection.getSelectionEnd(editable);
                        String newStr = editable.toString().substring(0, 15);
                        mEdtCommentInput.setText(newStr);
                        editable = mEdtCommentInput.getText();
                        int newLen = editable.length();
                        if (selEndIndex > newLen) {
                            selEndIndex = editable.length();
                        }
                        Selection.setSelection(editable, selEndIndex);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Sending is enabled only for non-empty text. mTvSendComment is looked up just
                // below, before any text change can fire this.
                if (TextUtils.isEmpty(s.toString())) {
                    mTvSendComment.setEnabled(false);
                } else {
                    mTvSendComment.setEnabled(true);
                }
            }
        });
        mTvSendComment = findViewById(R.id.iv_comment_send);
        // Disabled at first because the input starts empty.
        mTvSendComment.setEnabled(false);
        mIsLabel = false;

        mIvSendGift = findViewById(R.id.iv_comment_smiles);
        mIvSendGift.setSelected(false);
        mKlCommentBoard = (KeyboardListenerLayout) findViewById(R.id.ll_comment_pannel);
        // Hiding the keyboard ends any reply or label entry, so the next send is a plain comment.
        mKlCommentBoard.setOnkbdStateListener(new onKeyboardChangeListener() {

            @Override
            public void onKeyBoardStateChange(int state) {
                // -2: keyboard hidden
                if (state == -2) {
                    // The draft text is discarded together with the reply target and label mode.
                    if (mReplyTo != null) {
                        mReplyTo = null;
                    }
                    mEdtCommentInput.setText("");
                    mEdtCommentInput.setHint(R.string.a_hint_input_comment);
                    mIsLabel = false;
                    LogUtils.LOGD(TAG, "hide keyboard, dismiss reply person");
                }
            }
        });

        // Both buttons share the activity's onClick, which tells them apart by id.
        int[] ids = {R.id.iv_comment_smiles, R.id.iv_comment_send};
        for (int id : ids) {
            View view = findViewById(id);
            view.setOnClickListener(this);
        }

    }

    /**
     * The gift button is selected only when a document is loaded and the user has not liked it
     * yet.
     */
    private void updateLikeView() {
        if (mDocBean == null || mDocBean.hasNiced()) {
            mIvSendGift.setSelected(false);
        } else {
            mIvSendGift.setSelected(true);
        }
    }

    /**
     * Row 0 is the document panel and rows 1 to n are comments. With no document the count is 0,
     * which shows the empty loading view.
     */
    private class DocCommentAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_DOC = 0;
        private static final int VIEW_TYPE_COMMENT = 1;

        @Override
        public int getCount() {
            return mDocBean != null ? mCommentBeans.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns null, which the click listeners use to ignore the document row.
            return position == 0 ? null : mCommentBeans.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = createViewByType(convertView, type, parent, position);
            if (type == VIEW_TYPE_DOC) {
                // The panel is rebound every time row 0 is drawn, refreshing it from the current
                // mDocBean.
                mDocPack.bindViews();
            } else if (type == VIEW_TYPE_COMMENT) {
                ViewHolder vh = (ViewHolder) view.getTag();
                // The row's comment index is set again on each bind because recycled views still
                // carry the index of an earlier comment.
                vh.ivOpsOpen.setTag(position - 1);
                DocCommentBean bean = mCommentBeans.get(position - 1);
                if (bean.creator != null) {
                    if (bean.creator.icon != null) {
                        bean.creator.icon.loadAvatarThumb(vh.ivCreator);
                    } else {
                        vh.ivCreator.setImageResource(R.drawable.ic_default_avatar_s);
                    }
                    vh.ivCreator.setTag(R.id.id_creator_uuid, bean.creator_id);

                    // The creator name and flag are marked when the commenter owns the club.
                    if (TextUtils.equals(bean.creator_id, mClubCreatorUUID)) {
                        vh.ivOwnerFlag.setVisibility(View.VISIBLE);
                        vh.tvCreatorName.setSelected(true);
                    } else {
                        vh.ivOwnerFlag.setVisibility(View.GONE);
                        vh.tvCreatorName.setSelected(false);
                    }
                    vh.tvCreatorName.setText(bean.creator.name);
                    vh.ivLevelColor.setBackgroundColor(bean.create_user_level_color);
                    vh.tvLevel.setText(""+bean.create_user_level);
                    vh.tvLevel.setTextColor(bean.create_user_level_color);
                } else {
                    // A comment with no creator object shows the default avatar and an empty name.
                    // The level fields keep whatever the recycled view held.
                    vh.ivCreator.setImageResource(R.drawable.ic_default_avatar_s);
                    vh.tvCreatorName.setText("");
                }
                vh.tvTime.setText(StringUtils.getUpdateTime(bean.create_time));

                String comm = bean.content;
                // The reply prefix is added only when both reply_to and the reply person are set.
                // A missing name gives an empty name inside the prefix.
                if (!TextUtils.isEmpty(bean.reply_to) && bean.reply_person != null) {
                    comm = "回复 " + (TextUtils.isEmpty(bean.reply_person.name) ? "" : bean.reply_person.name) + ": " + bean.content;
                }
                // Links in the text become clickable, which relies on the LinkMovementMethod set
                // when the row was created.
                vh.tvContent.setText(StringUtils.getUrlClickableText(DocDetailActivity.this, comm));
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_DOC : VIEW_TYPE_COMMENT;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * There are two view types, so a recycled view is reused only when its tag matches the row
         * type: a DocPack for the document row, a ViewHolder for a comment. Otherwise a new row is
         * inflated. Inflating a new document row replaces mDocPack.
         */
        private View createViewByType(View convertView, int type, ViewGroup parent, int position) {
            boolean isViewRight = false;
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (type == VIEW_TYPE_DOC && tag instanceof DocPack) {
                    isViewRight = true;
                } else if (type == VIEW_TYPE_COMMENT && tag instanceof ViewHolder) {
                    isViewRight = true;
                }
            }
            if (!isViewRight) {
                if (type == VIEW_TYPE_DOC) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pnl_doc_details, parent, false);
                    mDocPack = new DocPack(convertView);
                } else if (type == VIEW_TYPE_COMMENT) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_comment, parent, false);
                    ViewHolder vh = new ViewHolder();
                    vh.ivCreator = (CircularImageView) convertView.findViewById(R.id.iv_comment_creator);
                    vh.ivCreator.setOnClickListener(mAvatarListener);
                    vh.tvCreatorName = (TextView) convertView.findViewById(R.id.tv_comment_creator_name);
                    vh.tvTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
                    vh.tvContent = (TextView) convertView.findViewById(R.id.tv_comment);
                    vh.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                    vh.ivOwnerFlag = convertView.findViewById(R.id.iv_club_owner_flag);
                    vh.ivOpsOpen = ((ImageView) convertView.findViewById(R.id.iv_comment_open));
                    vh.ivLevelColor = convertView.findViewById(R.id.iv_level_bg);
                    vh.tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
                    vh.ivOpsOpen.setOnClickListener(mOpListener);
                    // This first tag is replaced in getView before the row is shown.
                    vh.ivOpsOpen.setTag(position - 1);

                    convertView.setTag(vh);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            public CircularImageView ivCreator;
            public TextView tvCreatorName;
            public TextView tvTime;
            public TextView tvContent;
            public ImageView ivOpsOpen;
            public View ivOwnerFlag;
            public TextView tvLevel;
            public View ivLevelColor;
        }


        /**
         * One listener serves the per-row open button and every popup item. Each of them carries
         * the comment index as its tag, and the view id selects the action.
         */
        private OnClickListener mOpListener = new OnClickListener() {

            @SuppressLint("RtlHardcoded")
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_comment_reply) {
                    dismissPopupWindow();
                    // Reply works like tapping the row: it sets the reply target, clears the text,
                    // sets the hint and opens the keyboard.
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    if (bean != null) {
                        mReplyTo = bean.creator;
                        if (mReplyTo != null) {
                            mEdtCommentInput.setText("");
                            mEdtCommentInput.setHint("回复 " + mReplyTo.name + ": ");
                            mEdtCommentInput.requestFocus();
                            SoftKeyboardUtils.showSoftKeyboard(DocDetailActivity.this, mEdtCommentInput);
                        }
                    }
                } else if (id == R.id.tv_comment_report) {
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    Intent intent = new Intent(DocDetailActivity.this, JuBaoActivity.class);
                    intent.putExtra("uuid", bean.uuid);
                    intent.putExtra("extra_jubao_type", 1);

                    startActivity(intent);
                    dismissPopupWindow();
                } else if (id == R.id.tv_comment_delete) {
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    deleteComment(bean);
                    dismissPopupWindow();
                }

                else if (id == R.id.iv_comment_open) {

                    // Any earlier popup is closed, and a new one is built for this comment. It is
                    // then placed with its top-left corner at the open button's screen position.
                    Integer position = (Integer) v.getTag();
                    DocCommentBean bean = mCommentBeans.get(position);
                    dismissPopupWindow();
                    iniPopupWindow(v.getContext(), bean, position);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    mPop.showAtLocation(v, Gravity.LEFT | Gravity.TOP, location[0], location[1]);

                } else if (id == R.id.iv_comment_open_pop) {
                    dismissPopupWindow();

                }
            }
        };

        /**
         * Opens the profile of the creator uuid stored on the avatar. An empty or missing uuid
         * does nothing.
         */
        private OnClickListener mAvatarListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String uuid = (String) v.getTag(R.id.id_creator_uuid);
                if (!TextUtils.isEmpty(uuid)) {
                    IntentUtils.go2NormalActivityWithUUID(v.getContext(), FriendsMainActivity.class, uuid);
                }
            }
        };

        private PopupWindow mPop;
        /**
         * The order matters: iniPopupWindow treats index 0 as delete and index 2 as reply.
         */
        private int[] ids = {
                R.id.tv_comment_delete, R.id.tv_comment_report, R.id.tv_comment_reply
        };

        /**
         * The popup depends on who is viewing. The comment's creator sees delete but not reply,
         * everyone else sees reply but not delete, and report is always shown. Every item is
         * tagged with the comment index.
         */
        private void iniPopupWindow(Context context, DocCommentBean bean, int position) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_comment, null);
            View closeView = contentView.findViewById(R.id.iv_comment_open_pop);
            closeView.setOnClickListener(mOpListener);
            int count = ids.length;
            View[] v = new View[count];
            for (int i = 0; i < count; i++) {
                v[i] = contentView.findViewById(ids[i]);
                v[i].setOnClickListener(mOpListener);
            }

            if (TextUtils.equals(AccountHelper.getAccountUUID(context), bean.creator_id)) {
                v[0].setVisibility(View.VISIBLE);
                v[2].setVisibility(View.GONE);
            } else {
                v[0].setVisibility(View.GONE);
                v[2].setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < count; i++) {
                v[i].setTag(position);
            }

            mPop = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A non-null background is set so that, together with outside-touchable, a tap outside
            // the popup can dismiss it.
            mPop.setBackgroundDrawable(new ColorDrawable(0));
            mPop.setOutsideTouchable(true);
            mPop.setAnimationStyle(R.style.Popwindow_anim_style);

        }

        /**
         * mPop is cleared only when it was showing. A popup built but never shown stays
         * referenced.
         */
        public void dismissPopupWindow() {
            if (mPop != null && mPop.isShowing()) {
                mPop.dismiss();
                mPop = null;
            }
        }

    }

    /**
     * Holds the document row's views and is stored as that row's tag, so createViewByType can
     * recognise the row for reuse.
     */
    private class DocPack {
        private ImageView mIvClubIcon;
        private TextView mTvClubTitle;
        private TextView mTvClubContent;
        private ImageView mIvCreator;
        private TextView mTvCreator;
        private View mIvClubOwnerFlag;
        private TextView mTvTime;
        private TextView mTvDocTitle;
        private TextView mTvContent;
        private LinearLayout mLLImageRoot;
        private TextView mTvCommentNum;
        private TextView mTvGiftNum;
        private View mRlClubPack;
        public View ivLevelColor;
        public TextView tvLevel;
        private WebView mWebView;
        public View rlLevelPack;
        private TextView mTvDocUuid;
        private DocLabelView mDvLabelRoot;

        public DocPack(View contentView) {
            newViews(contentView);
        }

        /**
         * With the club header on, the header and action bar title come from the loaded club bean,
         * once it exists. With it off, the title is read from the local club record by club id.
         */
        private void bindClubData() {
            if (mShowClubPack) {
                mRlClubPack.setVisibility(View.VISIBLE);

                if (mDocBean != null && mDocBean.club_bean != null) {
                    mDocBean.club_bean.icon.loadClubThumb(mIvClubIcon);
                    mTvClubTitle.setText(mDocBean.club_bean.title);
                    mTvClubContent.setText(mDocBean.club_bean.description);
                    mTvTitle.setText(mDocBean.club_bean.title);
                }
            } else {
                mTvTitle.setText(DbServerDataUtils.getClubTitle(DocDetailActivity.this, mDocBean.club_id));
                mRlClubPack.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes every part of the document row from mDocBean. For an official private club,
         * the document title takes the creator-name slot and the avatar, title and level are
         * hidden. Otherwise the creator, owner flag, title and level are shown. Content, images,
         * labels and counts follow. With no document, the loading view is shown and the title
         * cleared.
         */
        private void bindViews() {
            mDocCommentList.invalidate();
            if (mDocBean != null) {
                bindClubData();

                if (mDocBean.club_bean != null && mDocBean.club_bean.isOfficePrivateClub()) {
                    mTvCreator.setText(mDocBean.title);
                    mIvCreator.setVisibility(View.GONE);
                    mTvDocTitle.setVisibility(View.GONE);
                    rlLevelPack.setVisibility(View.GONE);
                } else {

                    mIvCreator.setVisibility(View.VISIBLE);
                    if (mDocBean.creator_icon != null) {
                        mDocBean.creator_icon.loadAvatarThumb(mIvCreator);

                        // The avatar opens the creator's profile, but only when the document has a
                        // creator icon.
                        mIvCreator.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                IntentUtils.go2NormalActivityWithUUID(DocDetailActivity.this, FriendsMainActivity.class,
                                        mDocBean.creator_id);
                            }
                        });
                    }
                    mTvCreator.setText(mDocBean.creator_nick_name);

                    if (TextUtils.equals(mClubCreatorUUID, mDocBean.creator_id)) {
                        if (mIvCreator.getVisibility() == View.VISIBLE) {
                            mIvClubOwnerFlag.setVisibility(View.VISIBLE);
                        }
                        mTvCreator.setSelected(true);
                    } else {
                        mIvClubOwnerFlag.setVisibility(View.GONE);
                        mTvCreator.setSelected(false);
                    }

                    if (!TextUtils.isEmpty(mDocBean.title)) {
                        mTvDocTitle.setVisibility(View.VISIBLE);
                        mTvDocTitle.setText(mDocBean.title);
                    } else {
                        mTvDocTitle.setVisibility(View.GONE);
                    }
                    rlLevelPack.setVisibility(View.VISIBLE);
                    ivLevelColor.setBackgroundColor(mDocBean.create_user_level_color);
                    tvLevel.setText(""+mDocBean.create_user_level);
                    tvLevel.setTextColor(mDocBean.create_user_level_color);
                }
                // The uuid text view is always kept hidden.
                mTvDocUuid.setVisibility(View.GONE);
                mTvTime.setText(StringUtils.getUpdateTime(mDocBean.create_time));
                mTvContent.setText(StringUtils.getUrlClickableText(DocDetailActivity.this, mDocBean.content));

                // Image views are built only once per panel, while the image container is still
                // empty.
                addDocImageViews();

                addDocLabelView();

                // The same label formats used by requestDocNum, so the counts look the same
                // whichever path set them last.
                mTvCommentNum.setText(getString(R.string.a_label_comment) + " " + mDocBean.comment_num);
                mTvGiftNum.setText(getString(R.string.a_label_receive_gift, mDocBean.gift_num));

            } else {
                mRlEmptyDocLoading.setVisibility(View.VISIBLE);
                mTvTitle.setText("");
            }

        }

        private void newViews(View rootView) {
            mRlClubPack = rootView.findViewById(R.id.rl_post_top);
            mRlClubPack.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mDocBean != null) {
                        Intent intent = new Intent(DocDetailActivity.this, ClubPostListActivity.class);
                        intent.putExtra("uuid", mDocBean.club_id);
                        startActivity(intent);
                        LogUtils.LOGD(TAG, "onclick go to club pack");
                    }

                }
            });
            mIvClubIcon = (ImageView) rootView.findViewById(R.id.iv_post_club);
            mTvClubTitle = (TextView) rootView.findViewById(R.id.tv_club_name);
            mTvClubContent = (TextView) rootView.findViewById(R.id.tv_club_content);
            mIvCreator = (ImageView) rootView.findViewById(R.id.iv_post_creator);
            mTvCreator = (TextView) rootView.findViewById(R.id.tv_post_creator_name);
            mIvClubOwnerFlag = rootView.findViewById(R.id.iv_post_owner_flag);
            mTvTime = (TextView) rootView.findViewById(R.id.tv_post_update_time);
            mTvDocTitle = (TextView) rootView.findViewById(R.id.tv_post_title);
            mTvContent = (TextView) rootView.findViewById(R.id.tv_post_brief);
            mLLImageRoot = (LinearLayout) rootView.findViewById(R.id.ll_doc_image_root);
            mTvCommentNum = (TextView) rootView.findViewById(R.id.tv_doc_comment_num);
            mTvGiftNum = (TextView) rootView.findViewById(R.id.tv_doc_gift_num);
            ivLevelColor = rootView.findViewById(R.id.iv_level_bg);
            tvLevel = (TextView) rootView.findViewById(R.id.tv_level);
            rlLevelPack = rootView.findViewById(R.id.rl_level_pack);
            // The movement method makes the clickable links produced by getUrlClickableText
            // respond to taps.
            mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            mWebView = (WebView) rootView.findViewById(R.id.webView);
            mTvDocUuid = (TextView)rootView.findViewById(R.id.tv_doc_uuid);
            mDvLabelRoot = (DocLabelView) rootView.findViewById(R.id.dv_doc_label_root);
            // Tagging the root lets createViewByType reuse this row for the document type.
            rootView.setTag(this);
        }

        /**
         * The label view shows mTags plus one extra entry after them. A tap inside the tag range
         * toggles that tag's plus. A tap on the extra entry switches the input to label mode with
         * a new hint and opens the keyboard.
         */
        private void addDocLabelView() {
            mDvLabelRoot.setContentAndNumList(mTags, true);
            mDvLabelRoot.setItemClickListener(new DocLabelView.LabelItemClickListener() {
                @Override
                public void itemClick(int position) {
                    if (position < mTags.size()) {
                        plusLabel(position);
                    } else {
                        mEdtCommentInput.setText("");
                        mEdtCommentInput.setHint("添加标签吧~~");
                        mEdtCommentInput.requestFocus();
                        SoftKeyboardUtils.showSoftKeyboard(DocDetailActivity.this, mEdtCommentInput);
                        mIsLabel = true;
                    }
                }
            });
        }

        private void addDocImageViews() {
            // The child-count check stops images from being added twice when the panel is rebound.
            // Each view is tagged with the child count before it is added, so the first image gets
            // 0 and the second gets 1.
            if (mDocBean.icon != null && mLLImageRoot.getChildCount() == 0) {
                for (FileBean ico : mDocBean.icon) {
                    mImages.add(ico.path);
                    ImageView view;
                    // GIF paths get a GifImageView filled by GifLoadTask. Other paths are loaded
                    // into a plain ImageView by the file bean.
                    if (FileUtil.isGif(ico.path)) {
                        GifImageView givIcon = new GifImageView(DocDetailActivity.this);
                        new GifLoadTask(givIcon, ico, 2f).execute();
                        view = givIcon;
                    } else {
                        view = new ImageView(DocDetailActivity.this);
                        ico.loadDocIcon(view);
                    }
                    view.setTag(ID_DOC_IMAGE_PREVIEW, mLLImageRoot.getChildCount());
                    view.setOnClickListener(mImageClickListener);

                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Margins are converted from dp so the spacing is the same on every screen
                    // density.
                    params.topMargin = AppConfig.dp2px(5);
                    params.leftMargin = AppConfig.dp2px(10);
                    params.rightMargin = AppConfig.dp2px(10);
                    mLLImageRoot.addView(view, mLLImageRoot.getChildCount(), params);
                }
            }
        }

        private OnClickListener mImageClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preview gets the full image list and the tapped image's index, so it opens
                // on that image.
                Intent intent = new Intent(DocDetailActivity.this, ImagePreviewActivity.class);
                intent.putExtra("filebean", mDocBean.icon);
                intent.putExtra("first_image_index", (Integer) v.getTag(ID_DOC_IMAGE_PREVIEW));
                startActivity(intent);
            }
        };
    }

    /**
     * Toggles the user's plus on the tag at position, after the network, document and login
     * checks. On success the tag is taken out and put back at the same index with its count
     * changed by one, and the list is saved as JSON.
     */
    private void plusLabel(final int position) {
        if (!EnviromentUtils.checkNetworkAndShowError(this)) {
            return;
        }
        if (mDocBean == null) {
            return;
        }
        if (!DialogUtils.checkLoginAndShowDlg(this)) {
            return;
        }
        final DocTagBean tagBean = mTags.get(position);
        if (tagBean.plus_flag) {
            OtakuCommand.disLikeDocTag(this, mDocBean.uuid, tagBean.uuid, new PgDlgReqHandler(DocDetailActivity.this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    // When an unplus drops the count to 0, the tag is left out, so it disappears.
                    // For example, a count of 1 becomes 0 and is removed, while a count of 3
                    // becomes 2 and stays at the same index.
                    mTags.remove(position);
                    tagBean.plus_flag = false;
                    tagBean.plus_num--;
                    if (tagBean.plus_num > 0) {
                        mTags.add(position, tagBean);
                    }
                    mDocPack.mDvLabelRoot.notifyAdapter();
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "doc_tags", DocTagBean.toJsonString(mTags), true);
                }

                @Override
                public void onFail(String errorId) {
                }
            });
        } else {

            OtakuCommand.likeDocTag(this, mDocBean.uuid, tagBean.uuid, new PgDlgReqHandler(DocDetailActivity.this, null) {

                @Override
                public void onSuccess(String userfulData) {
                    // A plus always puts the tag back with its count raised by one, so its
                    // position in the list stays the same.
                    mTags.remove(position);
                    tagBean.plus_flag = true;
                    tagBean.plus_num++;
                    mTags.add(position, tagBean);
                    mDocPack.mDvLabelRoot.notifyAdapter();
                    DbServerDataUtils.saveDocValue(DocDetailActivity.this, mDocBean.uuid, "doc_tags", DocTagBean.toJsonString(mTags), true);
                }

                @Override
                public void onFail(String errorId) {
                }
            });
        }
    }
}
