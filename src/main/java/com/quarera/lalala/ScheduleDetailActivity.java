/*
 * Shows an event's detail page as one pull-to-refresh list. The header row holds a web view
 * fragment for the event page, a tag strip and an optional chapter strip, and every later row is a
 * comment on the event's document. The intent extras pick the event; init loads the EventBean from
 * the local database. initView then wires the list, the input box and the follow button, and
 * requests chapters, the first comment page and the tags. One input box sends either a comment or
 * a new tag, chosen by mIsLabel, and comments can target mReplyTo. Request callbacks update the
 * shared lists mCommentBeans and mTags and notify the adapters; follow, tag-like, comment and
 * delete results are also written to local data.
 */
package com.quarera.lalala;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.quarera.lalala.adapter.DocLabelAdapter;
import com.quarera.lalala.data.ChapterBean;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocCommentBean;
import com.quarera.lalala.data.DocTagBean;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuBasic.ReqResultCallback;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.SoftKeyboardUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.DocLabelView;
import com.quarera.view.KeyboardListenerLayout;
import com.quarera.view.MoePullToRefreshListView;
import com.quarera.webview.WebViewActivity;
import com.quarera.webview.WebViewAppInterface;
import com.quarera.webview.WebViewFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered with the web fragment in init as its share listener, so onShareSuccess runs when the
 * fragment reports a finished share.
 */
public class ScheduleDetailActivity extends ActionBarActivity implements View.OnClickListener,
        WebViewFragment.OnShareSuccessListener {
    private static final String TAG = "ScheduleDetailActivity";

    /**
     * Required extra; init finishes the activity when it is empty.
     */
    public static final String EXTRA_KEY_EVENT_ID = "event_id";

    /**
     * Both URL extras are handed to the web fragment through setInitParams in init.
     */
    public static final String EXTRA_KEY_SHARE_URL = "targetshareurl";
    public static final String EXTRA_KEY_URL = "targeturl";
    /**
     * A single instance, created on first init and reused by onNewIntent; getView commits it into
     * the header row's fragment_container.
     */
    private WebViewFragment mWebViewFragment;

    private String mEventId;
    /**
     * Null when the local database has no row for mEventId; initView then wires nothing and the
     * adapter reports zero rows.
     */
    private EventBean mEventBean;

    /**
     * The person a new comment replies to. It is set by tapping a comment row or the popup's reply
     * entry, and cleared when the keyboard hides.
     */
    private PersonBean mReplyTo;
    private View mTvSendComment;
    private EditText mEdtCommentInput;

    /**
     * Chooses what the send button does: true creates a tag from the input, false posts a comment.
     * It becomes true only from the header's add-tag tap and resets to false whenever the keyboard
     * hides.
     */
    private boolean mIsLabel;
    private ImageView mIvFollowEvent;
    /**
     * Adapter row n (n >= 1) shows element n - 1; the header takes row 0.
     */
    private ArrayList<DocCommentBean> mCommentBeans;
    private MoePullToRefreshListView mDocCommentList;
    private DocCommentAdapter mCommentAdapter;
    /**
     * Assigned only when the header row is first inflated in getView; the tag and like callbacks
     * call notifyDataSetChanged on it.
     */
    public DocLabelAdapter mLabelAdapter;
    private KeyboardListenerLayout mKlCommentBoard;

    private ArrayList<DocTagBean> mTags;
    /**
     * Filled by requestChapter; chapter-strip taps index into it directly.
     */
    private ArrayList<ChapterBean> mChapterBeans;

    /**
     * Creating the lists here means the adapter and callbacks never see them null, even before
     * onCreate runs.
     */
    public ScheduleDetailActivity(){
        mCommentBeans = new ArrayList<>();
        mChapterBeans = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so an Application that lacks WebViewAppInterface fails with
        // IllegalArgumentException before any view exists.
        ScheduleDetailActivity.initWebInterface(getApplication());
        setContentView(R.layout.ac_schedule_detail);
        // init must come before initView, because initView reads the mEventBean that init loads.
        init(getIntent());
        initView();
    }

    private void initView() {
        mTags = new ArrayList<>();
        mIvFollowEvent = (ImageView) findViewById(R.id.iv_follow_event);
        // All list, input and follow wiring depends on the event being in the local database.
        if(mEventBean != null) {
            mIvFollowEvent.setOnClickListener(this);
            // relation is stored as an int and compared with the enum ordinal; only FOLLOWER shows
            // the "done" icon.
            if (mEventBean.relation == ClubBean.Relation.FOLLOWER.ordinal()) {
                mIvFollowEvent.setImageResource(R.drawable.btn_event_inside_done);
            } else {
                mIvFollowEvent.setImageResource(R.drawable.btn_event_inside_follow);
            }
            if (!TextUtils.isEmpty(mEventBean.club_uuid)) {
            }
            mDocCommentList = (MoePullToRefreshListView) findViewById(R.id.list_doc_comments);
            // Pull-down reloads tags and the first comment page; pull-up loads the next page. Both
            // go through GetDataTask, which also ends the refresh animation.
            mDocCommentList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetDataTask(true).execute();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetDataTask(false).execute();
                }
            });
            // Starting mode only; each requestComment success resets it according to the page
            // size.
            mDocCommentList.setMode(Mode.PULL_FROM_END);
            mCommentAdapter = new DocCommentAdapter();
            mDocCommentList.setAdapter(mCommentAdapter);
            mDocCommentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns null for the header row, so the type check lets only comment
                    // rows set a reply target.
                    Object object = parent.getAdapter().getItem(position);
                    if (object != null && object instanceof DocCommentBean) {
                        DocCommentBean bean = (DocCommentBean) object;
                        mReplyTo = bean.creator;
                        if (mReplyTo != null) {
                            mEdtCommentInput.setText("");
                            mEdtCommentInput.setHint("回复 " + mReplyTo.name + ": ");
                            mEdtCommentInput.requestFocus();
                            SoftKeyboardUtils.showSoftKeyboard(ScheduleDetailActivity.this, mEdtCommentInput);
                        }
                    }
                }
            });

            mDocCommentList.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Remembers the height and top of each row seen as the first visible one, keyed by
                // adapter position, so getScrollY can add up rows that are no longer on screen.
                private SparseArray<ItemRecod> recordSp = new SparseArray<ItemRecod>();
                private int mCurrentfirstVisibleItem = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    mCurrentfirstVisibleItem = firstVisibleItem;
                    // getChildAt(0) is the top child on screen, which matches firstVisibleItem. It
                    // is null while the list has no children, and then nothing is recorded.
                    View firstView = view.getChildAt(0);
                    if (firstView != null) {

                        ItemRecod itemRecord = recordSp.get(firstVisibleItem);
                        if (itemRecord == null) {
                            itemRecord = new ItemRecod();
                        }
                        itemRecord.height = firstView.getHeight();
                        itemRecord.top = firstView.getTop();
                        // append on an existing key replaces that entry, so each position keeps
                        // only its latest measurements.
                        recordSp.append(firstVisibleItem, itemRecord);

                    }
                    // Hides the follow button once the list has scrolled more than 150 pixels. For
                    // example, rows 0 and 1 recorded at 100 and 80 high, with row 2 first visible
                    // at top -30, give 180 + 30 = 210, so the button hides.
                    if (getScrollY() > 150) {
                        mIvFollowEvent.setVisibility(View.INVISIBLE);
                    } else {
                        mIvFollowEvent.setVisibility(View.VISIBLE);
                    }
                }

                /**
                 * 获取当前ListView的实际滚动址
                 */
                private int getScrollY() {
                    // Sums the recorded heights of all rows above the first visible one, then
                    // subtracts that row's top, which is zero or negative when it is partly
                    // scrolled off. Positions never recorded count as zero height.
                    int height = 0;
                    for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
                        ItemRecod itemRecod = recordSp.get(i);
                        if (itemRecod != null) {
                            height += itemRecod.height;
                        }
                    }
                    ItemRecod itemRecod = recordSp.get(mCurrentfirstVisibleItem);
                    // A first visible row with no record counts as top 0, so the result is just
                    // the sum above it.
                    if (itemRecod == null) {
                        itemRecod = new ItemRecod();
                    }
                    return height - itemRecod.top;
                }

                class ItemRecod {
                    int height = 0;
                    int top = 0;
                }
            });

            /** 复制回复到剪贴板 */
            mDocCommentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Object object = parent.getAdapter().getItem(position);
                    if (object != null && object instanceof DocCommentBean) {
                        DocCommentBean bean = (DocCommentBean) object;
                        // Only the comment's own content is copied; the reply prefix shown in the
                        // row is not.
                        String content = bean.content;

                        // 得到剪贴板管理器
                        ClipboardManager cmb = (ClipboardManager) ScheduleDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("回复内容", content);
                        cmb.setPrimaryClip(mClipData);
                        ViewUtils.showToast(ScheduleDetailActivity.this, R.string.a_label_level_copy_success);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            mEdtCommentInput = (EditText) findViewById(R.id.edt_comment_input);
            mEdtCommentInput.setOnClickListener(this);
            mEdtCommentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // In tag mode the text is capped at 15 characters. For example, pasting 20
                    // characters with the cursor at 20 cuts the text to the first 15 and puts the
                    // cursor at 15.
                    if (mIsLabel) {
                        Editable editable = mEdtCommentInput.getText();
                        int len = editable.length();
                        if (len > 15) {
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            String newStr = editable.toString().substring(0, 15);
                            // This setText triggers onTextChanged again, but the length is now 15,
                            // so the branch does not run a second time.
                            mEdtCommentInput.setText(newStr);
                            editable = mEdtCommentInput.getText();

                            // 新字符串的长度
                            int newLen = editable.length();
                            // 旧光标位置超过字符串长度
                            if (selEndIndex > newLen) {
                                selEndIndex = editable.length();
                            }
                            // 设置新光标所在的位置
                            Selection.setSelection(editable, selEndIndex);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Send is enabled only while the box has text; clearing the box after a send
                    // disables it again.
                    if (TextUtils.isEmpty(s.toString())) {
                        mTvSendComment.setEnabled(false);
                    } else {
                        mTvSendComment.setEnabled(true);
                    }
                }
            });

            mTvSendComment = findViewById(R.id.iv_comment_send);
            mTvSendComment.setOnClickListener(this);
            // Starts disabled because the box starts empty and afterTextChanged has not run yet.
            mTvSendComment.setEnabled(false);
            mIsLabel = false;
            mKlCommentBoard = (KeyboardListenerLayout) findViewById(R.id.ll_comment_pannel);
            mKlCommentBoard.setOnkbdStateListener(new KeyboardListenerLayout.onKeyboardChangeListener() {
                @Override
                public void onKeyBoardStateChange(int state) {
                    // -2: keyboard hidden
                    if (state == -2) {
                        // Hiding the keyboard ends any reply or tag entry: the target, text, hint
                        // and mode all go back to plain commenting.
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
            // A chapter_num of -1 means no chapter strip; getView hides that part of the header in
            // the same case.
            if(mEventBean.chapter_num != -1){
                requestChapter();
            }
            // Offset 0 loads the first page and replaces the list.
            requestComment(0);
            requestTags();
        }
    }

    /**
     * Checks the network, then login, and returns quietly when either check fails. On success the
     * server's reply is used as the new tag's uuid, and the tag is added at the end as already
     * liked by this user, with a count of 1.
     */
    private void createLabel(final String tagName) {
        if (EnviromentUtils.checkNetworkAndShowError(this) && mEventBean != null) {
            if (!DialogUtils.checkLoginAndShowDlg(this)) return;
            OtakuCommand.createDocTag(this, mEventBean.doc_uuid, tagName, new PgDlgReqHandler(this, null) {
                @Override
                public void onSuccess(String userfulData) {
                    DocTagBean bean = new DocTagBean();
                    bean.plus_flag = true;
                    bean.uuid = userfulData;
                    bean.tag_name = tagName;
                    bean.plus_num = 1;
                    mTags.add(bean);
                    mLabelAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(String errorId) {

                }
            });
        }
    }

    /**
     * index is the number of comments already loaded. With 0 the returned page replaces the list;
     * any other value appends the page, skipping comments whose uuid is already present.
     */
    private void requestComment(final int index) {
        ClubTask.requestDocComments(this, mEventBean.doc_uuid, index, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                ArrayList<DocCommentBean> bean = DocCommentBean.readFromJsonList(ScheduleDetailActivity.this, userfulData);
                // Also called by GetDataTask after its delay, so the refresh animation ends at
                // whichever completes first.
                mDocCommentList.onRefreshComplete();
                // A page shorter than OtakuBasic.LENGTH is taken as the last one, so only
                // pull-down stays available. A full page turns on both directions so pull-up can
                // ask for more.
                if (bean.size() < OtakuBasic.LENGTH) {
                    mDocCommentList.setMode(Mode.PULL_FROM_START);
                } else {
                    mDocCommentList.setMode(Mode.BOTH);
                }
                if (index == 0) {
                    mCommentBeans.clear();
                    // The parsed list becomes the backing list itself; later appends and removals
                    // act on it.
                    mCommentBeans = bean;
                } else {
                    if (bean.size() > 0) {
                        // Each new comment is checked against every loaded one by uuid. For
                        // example, loaded uuids {a,b,c} and a page {c,d} add only d.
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
                mCommentAdapter.notifyDataSetChanged();
            }
        });
    }

    /** 已点赞(plus_flag为true)时调用disLikeDocTag取消点赞，plus_num减一，减到0时移除该标签；
     否则调用likeDocTag点赞，plus_num加一。
     **/
    private void plusLabel(final int position) {
        if (EnviromentUtils.checkNetworkAndShowError(this) && mEventBean != null) {
            if (!DialogUtils.checkLoginAndShowDlg(this)) return;
            // position must be a valid index into mTags; the header's tag click checks this before
            // calling.
            final DocTagBean tagBean = mTags.get(position);
            if (tagBean.plus_flag) {
                OtakuCommand.disLikeDocTag(this, mEventBean.doc_uuid, tagBean.uuid, new PgDlgReqHandler(this, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        // Removing and re-adding at the same index keeps the tag in place. When
                        // the count drops to 0 it is not re-added, so later tags shift up by one.
                        mTags.remove(position);
                        tagBean.plus_flag = false;
                        tagBean.plus_num--;
                        if (tagBean.plus_num > 0) {
                            mTags.add(position, tagBean);
                        }
                        mLabelAdapter.notifyDataSetChanged();
                        // Stores the whole updated tag list under the document's "doc_tags" value,
                        // so the local copy matches what is on screen.
                        DbServerDataUtils.saveDocValue(ScheduleDetailActivity.this, mEventBean.doc_uuid, "doc_tags", DocTagBean.toJsonString(mTags), true);
                    }

                    @Override
                    public void onFail(String errorId) {

                    }
                });
            } else {
                OtakuCommand.likeDocTag(this, mEventBean.doc_uuid, tagBean.uuid, new PgDlgReqHandler(this, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        mTags.remove(position);
                        tagBean.plus_flag = true;
                        // For example, a tag at 4 likes that this user had not liked becomes 5,
                        // with plus_flag set.
                        tagBean.plus_num++;
                        mTags.add(position, tagBean);
                        mLabelAdapter.notifyDataSetChanged();
                        DbServerDataUtils.saveDocValue(ScheduleDetailActivity.this, mEventBean.doc_uuid, "doc_tags", DocTagBean.toJsonString(mTags), true);
                    }

                    @Override
                    public void onFail(String errorId) {

                    }
                });
            }
        }
    }

    /**
     * Replaces mTags in place rather than swapping the reference, so the tag adapter, which was
     * given mTags in getView, sees the new content.
     */
    private void requestTags() {
        OtakuQuery.requestDocTags(this, mEventBean.doc_uuid, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                ArrayList<DocTagBean> tags = DocTagBean.readFromJsonString(userfulData);
                mTags.clear();
                mTags.addAll(tags);
                mLabelAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String errorId) {

            }
        });
    }

    /**
     * Builds the comment locally from the input, the signed-in account, the event's document and
     * club, and the current time, and uses the same bean for the request. Nothing is sent when
     * there is no event or no login; empty text only shows a toast.
     */
    private void sendComment() {
        if (mEventBean != null) {
            if (!DialogUtils.checkLoginAndShowDlg(this)) return;
            final String content = mEdtCommentInput.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                // The keyboard is dismissed before the request, which fires the keyboard-hidden
                // handler; the text has already been read into content.
                SoftKeyboardUtils.dismissSoftKeyboard(this);
                final DocCommentBean bean = new DocCommentBean();
                bean.creator_id = AccountHelper.getAccountUUID(this);
                bean.creator = PersonBean.readFromDB(this, bean.creator_id);
                bean.post_id = mEventBean.doc_uuid;
                bean.club_id = mEventBean.club_uuid;
                bean.content = content;
                bean.create_time = System.currentTimeMillis();
                bean.frozen_status = "N";

                // The reply target is copied into the bean now, before the keyboard-hidden handler
                // clears mReplyTo.
                if (mReplyTo != null) {
                    bean.reply_to = mReplyTo.uuid;
                    bean.reply_person = mReplyTo;
                }

                OtakuCommand.createComment(this, bean, new PgDlgReqHandler(this, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        // The server's reply is the new comment's uuid. It is kept here for the
                        // nested request, which reuses the name userfulData.
                        final String commentUuid = userfulData;
                        // Fetches the user's own profile so the new row can show the poster's
                        // level and level colour. Only after that does the comment get its uuid,
                        // go into the database and join the list.
                        OtakuQuery.requestSelfData(ScheduleDetailActivity.this, new BasicRequsestCallback() {
                            @Override
                            public void onSuccess(String userfulData) {
                                PersonBean myself = new PersonBean();
                                myself.readFromJsonContent(ScheduleDetailActivity.this, userfulData);
                                bean.create_user_level_color = myself.level_color;
                                bean.create_user_level = myself.level;
                                bean.uuid = commentUuid;
                                bean.writeToDB(ScheduleDetailActivity.this);
                                mCommentBeans.add(bean);
                                mCommentAdapter.notifyDataSetChanged();
                                // Posted so the selection runs after the list has taken in the new
                                // row; selecting getCount() moves to the end.
                                mDocCommentList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDocCommentList.getRefreshableView().setSelection(mDocCommentList.getRefreshableView().getCount());
                                    }
                                });
                            }
                        });
                        // Runs as soon as the comment is created, before the profile request
                        // returns, so the row can appear a little after the success toast.
                        mEdtCommentInput.setText("");
                        ViewUtils.showCenterToast(getApplicationContext(), R.string.a_msg_send_comment_success);
                    }

                    @Override
                    public void onFail(String errorId) {
                        // The generic failure toast shows only when showErrorMsgByCode returns
                        // false.
                        if (!ErrorCode.showErrorMsgByCode(getApplicationContext(), errorId)) {
                            ViewUtils.showCenterToast(getApplicationContext(), R.string.a_msg_send_comment_fail);
                        }
                    }
                });
            } else {
                ViewUtils.showCenterToast(this, R.string.a_msg_doc_comment_not_empty);
            }
        }
    }

    /**
     * Same checks as sendComment, but the text becomes a new tag through createLabel, which
     * repeats the network and login checks.
     */
    private void sendLabel() {
        if (mEventBean != null) {
            if (!DialogUtils.checkLoginAndShowDlg(this)) return;
            final String content = mEdtCommentInput.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                SoftKeyboardUtils.dismissSoftKeyboard(this);
                createLabel(content);
            } else {
                ViewUtils.showCenterToast(this, R.string.a_msg_doc_comment_not_empty);
            }
        }
    }

    /**
     * Only fills mChapterBeans and does not refresh any adapter. Chapter taps made before this
     * returns fall outside the list and do nothing.
     */
    private void requestChapter() {
        if(mEventBean != null) {
            OtakuQuery.requestChapter(this, mEventBean.uuid, new ReqResultCallback() {
                @Override
                public void onSuccess(String userfulData) {
                    mChapterBeans.clear();
                    mChapterBeans.addAll(ChapterBean.readFromJsonList(userfulData));
                }

                @Override
                public void onFail(String errorId) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_follow_event) {
            if (!DialogUtils.checkLoginAndShowDlg(this)) return;
            final ImageView iv = (ImageView) v;
            // Any relation other than FOLLOWER counts as not following, so a tap follows. A tap
            // while following unfollows and sets NONE.
            if (mEventBean.relation != ClubBean.Relation.FOLLOWER.ordinal()) {
                OtakuCommand.followEventV2(this, mEventId, new PgDlgReqHandler(this, null) {

                    @Override
                    public void onSuccess(String userfulData) {
                        // The bean, the icon and the local event row are updated only after the
                        // server reports success.
                        mEventBean.relation = ClubBean.Relation.FOLLOWER.ordinal();
                        iv.setImageResource(R.drawable.btn_event_inside_done);
                        updateRelation(ScheduleDetailActivity.this, false);
                        ViewUtils.showCenterToast(ScheduleDetailActivity.this, R.string.a_label_followed_schedule);
                    }

                    @Override
                    public void onFail(String errorId) {
                        if (!ErrorCode.showErrorMsgByCode(ScheduleDetailActivity.this, errorId)) {
                            ViewUtils.showToast(ScheduleDetailActivity.this, R.string.a_msg_follow_event_fail);
                        }
                    }
                });
            } else {
                OtakuCommand.cancelFollowEventV2(this, mEventId, new PgDlgReqHandler(this, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        mEventBean.relation = ClubBean.Relation.NONE.ordinal();
                        iv.setImageResource(R.drawable.btn_event_inside_follow);
                        updateRelation(ScheduleDetailActivity.this, false);
                        ViewUtils.showCenterToast(ScheduleDetailActivity.this, R.string.a_label_cancel_follow);
                    }

                    @Override
                    public void onFail(String errorId) {
                        if (!ErrorCode.showErrorMsgByCode(ScheduleDetailActivity.this, errorId)) {
                            ViewUtils.showToast(ScheduleDetailActivity.this, R.string.a_msg_cancel_follow_event_fail);
                        }
                    }
                });
            }
        } else if (id == R.id.iv_comment_send) {
            // The same send button creates a tag or posts a comment, depending on the mode set by
            // the header's add-tag tap.
            if (mIsLabel) {
                sendLabel();
            } else {
                sendComment();
            }
        }
    }

    /**
     * Writes the in-memory relation to the local event row whose uuid is mEventId. The returned
     * row count is only logged, so a missing row changes nothing.
     */
    private void updateRelation(Context context, boolean versionControl) {
        ContentValues values = new ContentValues();
        values.put("relation", mEventBean.relation);
        int row = context.getContentResolver().update(Acg.Event.CONTENT_URI, values, "uuid=?", new String[]{mEventId});
        LogUtils.LOGD(TAG, "event relation " + mEventId + " change to " + mEventBean.relation + " = " + row);
    }

    /**
     * Checks that the Application implements WebViewAppInterface and creates its cache directory
     * if needed. The result of mkdirs is not checked.
     */
    static void initWebInterface(Application application) {
        if (!(application instanceof WebViewAppInterface)) {
            throw new IllegalArgumentException("使用浏览器模块，Application必须继承 WebViewApplication 接口");
        }
        WebViewAppInterface sWebDbInterface = (WebViewAppInterface) application;
        File tmpDir = new File(sWebDbInterface.getCacheDirPath());
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            LogUtils.LOGD(TAG, "init mkdirs " + tmpDir);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        init(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Reads the three extras, loads the event from the local database and passes the URLs to the
     * web fragment, creating the fragment on the first call.
     */
    public void init(Intent intent) {
        String mStartUrl = intent.getStringExtra(EXTRA_KEY_URL);
        String shareUrl = intent.getStringExtra(EXTRA_KEY_SHARE_URL);
        mEventId = intent.getStringExtra(EXTRA_KEY_EVENT_ID);

        if (TextUtils.isEmpty(mEventId)) {
            finish();
            LogUtils.LOGE(TAG, "illegal arguement event id" + mEventId);
        }

        // An id with no local row leaves mEventBean null.
        mEventBean = EventBean.readFromDB(this, mEventId);
        if (mWebViewFragment == null) {
            mWebViewFragment = new WebViewFragment();
        }
        mWebViewFragment.setInitParams(mStartUrl, shareUrl, null, false, true);
        mWebViewFragment.setShareSuccessListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mWebViewFragment.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the intent with the extras that init reads back.
     */
    public static void startActivity(Context context, String url, String share_url, String event_id) {
        Intent intent = new Intent(context, ScheduleDetailActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_SHARE_URL, share_url);
        intent.putExtra(EXTRA_KEY_EVENT_ID, event_id);
        context.startActivity(intent);
    }

    @Override
    public void onShareSuccess() {
        // Reports the share to the server for this event; no callback is given, so the result is
        // not handled.
        OtakuCommand.shareScore(this, mEventId, 2, null);
    }

    /**
     * Asks the server to delete the comment. On success the local comment is marked frozen and
     * removed from the list by equals; on failure the error is handled and a failure toast is
     * shown.
     */
    private void deleteComment(final DocCommentBean bean) {
        OtakuCommand.deleteComment(this, bean.uuid, new PgDlgReqHandler(this, R.string.a_msg_deleting) {
            @Override
            public void onSuccess(String userfulData) {
                ViewUtils.showToast(ScheduleDetailActivity.this, R.string.a_msg_comment_delete_success);
                DbServerDataUtils.frozenDocComment(ScheduleDetailActivity.this, bean.uuid);
                mCommentBeans.remove(bean);
                mCommentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String errorId) {
                ErrorCode.handleCommandError(ScheduleDetailActivity.this, errorId);
                ViewUtils.showToast(ScheduleDetailActivity.this, R.string.a_msg_comment_delete_fail);
            }
        });
    }

    /**
     * Row 0 is the header, with the web fragment, the chapter strip, the comment count and the tag
     * strip. Rows 1..n are comments; the comment's index, position - 1, is stored in view tags for
     * the popup actions.
     */
    private class DocCommentAdapter extends BaseAdapter {
        /**
         * At most one popup is kept; opening another dismisses the current one first.
         */
        private PopupWindow mPop;
        /**
         * The order matters: index 0 is delete and index 2 is reply in iniPopupWindow's visibility
         * switch.
         */
        private int[] ids = {R.id.tv_comment_delete, R.id.tv_comment_report, R.id.tv_comment_reply};
        /**
         * Shared by each row's open button and the popup entries. Each view's tag holds the
         * comment's index in mCommentBeans, set in getView or iniPopupWindow.
         */
        private OnClickListener mOpListener = new OnClickListener() {
            @Override
            @SuppressLint("RtlHardcoded")
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_comment_reply) {
                    dismissPopupWindow();
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    if (bean != null) {
                        mReplyTo = bean.creator;
                        if (mReplyTo != null) {
                            mEdtCommentInput.setText("");
                            mEdtCommentInput.setHint("回复 " + mReplyTo.name + ": ");
                            mEdtCommentInput.requestFocus();
                            SoftKeyboardUtils.showSoftKeyboard(ScheduleDetailActivity.this, mEdtCommentInput);
                        }
                    }
                } else if (id == R.id.tv_comment_report) {
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    Intent intent = new Intent(ScheduleDetailActivity.this, JuBaoActivity.class);
                    intent.putExtra("uuid", bean.uuid);
                    intent.putExtra("extra_jubao_type", 1);
                    startActivity(intent);
                    dismissPopupWindow();
                } else if (id == R.id.tv_comment_delete) {
                    DocCommentBean bean = mCommentBeans.get((Integer) v.getTag());
                    deleteComment(bean);
                    dismissPopupWindow();
                } else if (id == R.id.iv_comment_open) {
                    Integer position = (Integer) v.getTag();
                    DocCommentBean bean = mCommentBeans.get(position);
                    dismissPopupWindow();
                    // Builds a new popup for this comment and shows it with its top-left corner at
                    // the open button's screen position.
                    iniPopupWindow(v.getContext(), bean, position);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    mPop.showAtLocation(v, Gravity.TOP | Gravity.LEFT, location[0], location[1]);
                } else if (id == R.id.iv_comment_open_pop) {
                    dismissPopupWindow();
                }
            }
        };

        private OnClickListener mAvatarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the comment creator's id, set in getView only for comments with a
                // creator. Rows without one keep an older id or none, and an empty id does
                // nothing.
                String uuid = (String) v.getTag(R.id.id_creator_uuid);
                if (!TextUtils.isEmpty(uuid)) {
                    IntentUtils.go2NormalActivityWithUUID(v.getContext(), FriendsMainActivity.class, uuid);
                }
            }
        };

        /**
         * Inflates a new popup each time, wires every entry and the close button to mOpListener,
         * and tags each entry with the comment index so its handler knows which comment to act on.
         */
        private void iniPopupWindow(Context context, DocCommentBean bean, int position) {
            View layout = LayoutInflater.from(context).inflate(R.layout.popupwindow_comment, null);
            View closeView = layout.findViewById(R.id.iv_comment_open_pop);
            closeView.setOnClickListener(mOpListener);

            final View[] clickView = new View[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                clickView[i] = layout.findViewById(ids[i]);
                clickView[i].setOnClickListener(mOpListener);
            }

            // 自己的留言显示删除，他人的留言显示回复
            if (TextUtils.equals(AccountHelper.getAccountUUID(context), bean.creator_id)) {
                clickView[0].setVisibility(View.VISIBLE);
                clickView[2].setVisibility(View.GONE);
            } else {
                clickView[0].setVisibility(View.GONE);
                clickView[2].setVisibility(View.VISIBLE);
            }

            // All three entries get the index, even the hidden one.
            for (int i = 0; i < ids.length; ++i) {
                clickView[i].setTag(position);
            }

            mPop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A transparent background together with setOutsideTouchable lets a touch outside the
            // popup close it.
            mPop.setBackgroundDrawable(new ColorDrawable(0));
            mPop.setOutsideTouchable(true);
            mPop.setAnimationStyle(R.style.Popwindow_anim_style);
        }

        /** 关闭所有浮动 */
        public void dismissPopupWindow() {
            // mPop is cleared only after a showing popup is dismissed; a popup that is already
            // hidden keeps its reference until the next one replaces it.
            if (mPop != null && mPop.isShowing()) {
                mPop.dismiss();
                mPop = null;
            }
        }

        @Override
        public int getCount() {
            // One extra row for the header. When the event is missing the list is empty, so the
            // header that holds the web fragment is never built.
            return mEventBean != null ? mCommentBeans.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns null so click handlers can tell the header from comments;
            // position p otherwise maps to comment p - 1.
            return position == 0 ? null : mCommentBeans.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // header and comment rows must not recycle into each other
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // A header row is built only once per recycled view. Its creation also adds the
                // web fragment and creates mLabelAdapter, so building it again would add the same
                // fragment again.
                if (position == 0) {
                    convertView = View.inflate(ScheduleDetailActivity.this, R.layout.pnl_schedule_detail_header, null);
                    // The container's id is read from the inflated layout; the fragment is then
                    // added into that view through the fragment manager.
                    int id = convertView.findViewById(R.id.fragment_container).getId();
                    getSupportFragmentManager().beginTransaction()
                            .add(id, mWebViewFragment)
                            .commit();
                    ScheduleCommentHolder holder = new ScheduleCommentHolder();
                    holder.chapterNum = (TextView) convertView.findViewById(R.id.tv_chapter_num);
                    holder.commentNum = (TextView) convertView.findViewById(R.id.tv_doc_comment_num);
                    holder.labelRoot = (DocLabelView) convertView.findViewById(R.id.dv_doc_label_root);
                    holder.chapterRoot = (DocLabelView) convertView.findViewById(R.id.dv_chapter_root);
                    holder.llchapterRoot = convertView.findViewById(R.id.ll_chapter_root);
                    mLabelAdapter = new DocLabelAdapter(convertView.getContext());
                    convertView.setTag(holder);
                } else {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_post_comment, parent, false);
                    CommentHolder vh = new CommentHolder();
                    vh.ivCreator = (CircularImageView) convertView.findViewById(R.id.iv_comment_creator);
                    vh.ivCreator.setOnClickListener(mAvatarListener);
                    vh.tvCreatorName = (TextView) convertView.findViewById(R.id.tv_comment_creator_name);
                    vh.tvTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
                    vh.tvContent = (TextView) convertView.findViewById(R.id.tv_comment);
                    vh.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                    vh.ivOwnerFlag = convertView.findViewById(R.id.iv_club_owner_flag);
                    vh.ivOpsOpen = (ImageView) convertView.findViewById(R.id.iv_comment_open);
                    vh.ivLevelColor = convertView.findViewById(R.id.iv_level_bg);
                    vh.tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
                    vh.ivOpsOpen.setOnClickListener(mOpListener);
                    // Set here for new views and again when binding, because recycled rows move to
                    // other positions.
                    vh.ivOpsOpen.setTag(position - 1);
                    convertView.setTag(vh);
                }
            }

            if (position == 0) {
                ScheduleCommentHolder holder = (ScheduleCommentHolder) convertView.getTag();
                // Shows the chapter strip only for events that have chapters; the click listener
                // is set again on each bind.
                if(mEventBean.chapter_num != -1){
                    holder.llchapterRoot.setVisibility(View.VISIBLE);
                    holder.chapterNum.setText(String.format(getString(R.string.a_label_update_to_chapter), mEventBean.chapter_num));
                    holder.chapterRoot.setChapterNum(mEventBean.chapter_num);
                    holder.chapterRoot.setItemClickListener(new DocLabelView.LabelItemClickListener() {
                        @Override
                        public void itemClick(int position) {
                            // Chapter taps do nothing until the chapter list has loaded, nor on a
                            // chapter beyond it. The tapped index is used directly into mChapterBeans.
                            if(mChapterBeans != null && position < mChapterBeans.size()){
                                ChapterBean bean = mChapterBeans.get(position);
                                if(bean.hasUrl()){
                                    Intent i = new Intent(ScheduleDetailActivity.this, WebViewActivity.class);
                                    i.putExtra("targeturl", mChapterBeans.get(position).res_url);
                                    i.putExtra("isshowmoremenu", false);
                                    startActivity(i);
                                }else{
                                    ViewUtils.showCenterToast(ScheduleDetailActivity.this,R.string.a_label_without_url);
                                }
                            }
                        }
                    });
                }else{
                    holder.llchapterRoot.setVisibility(View.GONE);
                }
                // The count shows comments loaded so far, not a server total.
                holder.commentNum.setText(getString(R.string.a_label_comment)+" "+mCommentBeans.size());
                holder.labelRoot.setDocLabelAdapter(mLabelAdapter);
                // Hands the adapter the same mTags instance that requestTags and plusLabel change
                // in place.
                mLabelAdapter.setData(mTags,true);
                holder.labelRoot.setItemClickListener(new DocLabelView.LabelItemClickListener() {
                    @Override
                    public void itemClick(int position) {
                        // Indices below the tag count like or unlike that tag. Any other index
                        // clears the input, shows the add-tag hint and turns on tag mode for the
                        // next send.
                        if(position < mTags.size()) {
                            plusLabel(position);
                        }else{
                            mEdtCommentInput.setText("");
                            mEdtCommentInput.setHint("添加标签吧~~");
                            mEdtCommentInput.requestFocus();
                            SoftKeyboardUtils.showSoftKeyboard(ScheduleDetailActivity.this, mEdtCommentInput);
                            mIsLabel = true;
                        }
                    }
                });
            } else {
                CommentHolder vh = (CommentHolder) convertView.getTag();
                vh.ivOpsOpen.setTag(position - 1);
                DocCommentBean bean = mCommentBeans.get(position - 1);

                // Creator-dependent fields are set only when a creator exists. Without one, only
                // the avatar and name are reset, so a recycled row keeps its previous level and
                // owner-flag state.
                if (bean.creator != null) {
                    if (bean.creator.icon != null) {
                        bean.creator.icon.loadAvatarThumb(vh.ivCreator);
                    } else {
                        vh.ivCreator.setImageResource(R.drawable.ic_default_avatar_s);
                    }
                    vh.ivCreator.setTag(R.id.id_creator_uuid, bean.creator_id);

                    vh.ivOwnerFlag.setVisibility(View.GONE);
                    vh.tvCreatorName.setSelected(false);
                    vh.tvCreatorName.setText(bean.creator.name);
                    vh.ivLevelColor.setBackgroundColor(bean.create_user_level_color);
                    vh.tvLevel.setText("" + bean.create_user_level);
                    vh.tvLevel.setTextColor(bean.create_user_level_color);
                } else {
                    vh.ivCreator.setImageResource(R.drawable.ic_default_avatar_s);
                    vh.tvCreatorName.setText("");
                }

                vh.tvTime.setText(StringUtils.getUpdateTime(bean.create_time));

                String comm;
                // The reply prefix is shown only when both the reply id and the reply person are
                // present. A reply person without a name gives the prefix followed by an empty
                // name.
                if (!TextUtils.isEmpty(bean.reply_to) && bean.reply_person != null) {
                    comm = "回复 " + (TextUtils.isEmpty(bean.reply_person.name) ? "" : bean.reply_person.name)
                            + ": " + bean.content;
                } else {
                    comm = bean.content;
                }

                // The text is passed through getUrlClickableText, and the LinkMovementMethod set
                // when the row was created lets taps reach those spans.
                vh.tvContent.setText(StringUtils.getUrlClickableText(ScheduleDetailActivity.this, comm));
            }
            return convertView;
        }
    }

    /**
     * Holds a comment row's views; it is stored in the row's tag so recycled rows skip
     * findViewById.
     */
    private class CommentHolder {
        public CircularImageView ivCreator;
        public TextView tvCreatorName;
        public TextView tvTime;
        public TextView tvContent;
        public ImageView ivOpsOpen;
        public View ivOwnerFlag;
        public View ivLevelColor;
        public TextView tvLevel;
    }

    /**
     * Holds the header row's views, stored in its tag the same way.
     */
    static class ScheduleCommentHolder{
        public TextView chapterNum;
        public TextView commentNum;
        public DocLabelView labelRoot;
        public DocLabelView chapterRoot;
        public View llchapterRoot;
    }

    /**
     * Starts the real requests in onPreExecute on the UI thread. The background step only waits,
     * two seconds for pull-down and one for pull-up, and then ends the refresh animation.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private boolean mIsPullDown;

        GetDataTask(boolean isPullDown) {
            mIsPullDown = isPullDown;
        }

        @Override
        protected void onPreExecute() {
            if (mIsPullDown) {
                requestTags();
                requestComment(0);
            } else {
                // getCount() - 1 equals the number of loaded comments, which is the offset of the
                // next page; with 20 comments loaded it asks from 20.
                requestComment(mCommentAdapter.getCount() - 1);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mIsPullDown) {
                try {
                    // An interrupt only cuts the wait short; the refresh still completes in
                    // onPostExecute.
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
            // Ends the pull animation even when the request has not answered yet; a later success
            // calls onRefreshComplete again.
            mDocCommentList.onRefreshComplete();
        }
    }
}
