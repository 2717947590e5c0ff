/*
 * Shows the main activity's personal tab. The tab holds the user's profile card or a login prompt,
 * a lottery entry, and a three-page pager with a history of read documents, reply messages and
 * system messages. loadData reads the login state and the stored profile when the fragment
 * attaches and on resume. requestSelfData then replaces the profile with the server copy and calls
 * updateView. Each pager page is an inner "pack" object built on first use, whose ListView is fed
 * by a CursorLoader on the activity's LoaderManager. Changing the avatar chains an image chooser,
 * a crop activity and an upload, and ends by reloading the profile.
 */
package com.quarera.lalala.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.EdgeEffectCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.app.AlertDialog;
import com.quarera.lalala.CropAvatarActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.SettingActivity;
import com.quarera.lalala.adapter.PassportViewHolder;
import com.quarera.lalala.control.MessageControl;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.MessageLocalBean;
import com.quarera.lalala.data.PersonBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.ResUrlUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.webview.WebViewActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Acts as the click listener for the login text, the lottery icon and the passport panel. It
 * registers as a message listener between onResume and onPause, although onNewMessageReceive has
 * an empty body.
 */
public class PersonalCenterFragment extends MainAbsFragment
                    implements View.OnClickListener, MessageControl.OnNewMessageListener {
    private static final String TAG = "PersonalCenterFragment";
    /**
     * Request code for CropAvatarActivity; onActivityResult checks for it only after
     * DialogUtils.handleImgChooseResult has declined the result.
     */
    private static final int REQ_CROP_AVATAR = 3103;
    /**
     * Set by a cast in onAttach, so the host must be a MainActivity or attaching throws
     * ClassCastException.
     */
    private MainActivity mActivity;
    private View mContentView;

    private TabPageIndicator mPageIndicator;
    private ViewPager mDataPager;
    private PersonalAdapter mAdapter;


    /**
     * Login state read by loadData; updateView branches on this value, not on a fresh check.
     */
    private boolean mIsLogin;
    /**
     * The first value comes from the local DB and may be null when nothing is stored;
     * requestSelfData replaces it with a new bean built from the server response.
     */
    private PersonBean mMyself;
    private PassportViewHolder mPassportViewHolder;

    private View mIvLottery;
    private View mPassportPanel;

    private View mRlUnloginPack;

    /**
     * PersonalAdapter.instantiateItem creates the three packs on first use and keeps them, so a
     * page that is destroyed and instantiated again reuses its view and loader.
     */
    private PackDocHistroy mPackDocHistroy;
    private PackMessage mPackSysMessage;
    private PackMessage mPackReplyMessage;

    /**
     * ViewPager's private edge-glow objects, taken by reflection in initViews; they stay null if
     * that lookup fails, and the scroll listener then does nothing.
     */
    private EdgeEffectCompat mLeftEdge;
    private EdgeEffectCompat mRightEdge;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
        // Runs before onCreateView, so initViews can draw the stored profile straight away while
        // the server request is still pending.
        loadData();
    }
    /**
     * On success the server JSON is parsed into a brand-new PersonBean, which replaces any DB
     * copy, and the views are redrawn; no failure callback is overridden.
     */
    private void requestSelfData() {
        OtakuQuery.requestSelfData(mActivity, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                mMyself = new PersonBean();
                mMyself.readFromJsonContent(mActivity, userfulData);
                updateView();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_* attributes on the layout's root are
        // ignored.
        mContentView = inflater.inflate(R.layout.frag_my_person_data, null);

        /*系统设置*/
        ImageView ivSettings = (ImageView) mContentView.findViewById(R.id.iv_menu_settings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,SettingActivity.class);
                startActivity(intent);
            }
        });




        // initViews looks views up in mContentView, so it has to run after the inflate above.
        initViews();
        return mContentView;
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_login) { //点击登录
                // The Runnable, when IntentUtils runs it, starts MainActivity again with the
                // account_helper extra set to false.
                IntentUtils.go2Login(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        intent.putExtra("account_helper", false);
                        mActivity.startActivity(intent);
                    }
                });
              }
        else if (id == R.id.iv_lottery) {
            String url = ResUrlUtils.getLotteryUrl(mActivity);
            // An empty or null lottery URL shows a "working on it" toast instead of opening a web
            // page.
            if (TextUtils.isEmpty(url)) {
                ViewUtils.showToast(mActivity, R.string.a_msg_lotter_working);
            } else {
                WebViewActivity.startActivity(mActivity,
                                    ResUrlUtils.getLotteryUrl(mActivity), false);
            }
        }
        else if (id == R.id.rl_passport_content) { //更换头像
            // Passes this fragment so the chooser's result arrives in onActivityResult below.
            DialogUtils.createImgChooseDlg(mActivity, this, null, null, 1).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen picture is cropped square, then uploaded as the new avatar.
        boolean res = DialogUtils.handleImgChooseResult(mActivity, requestCode, resultCode, data,
                new DialogUtils.OnPhotoGetListener() {
                    @Override
                    public void onPhotoGet(ArrayList<String> photoPaths, boolean override) {
                        if (photoPaths != null && photoPaths.size() > 0) {
                            Intent intent = new Intent(mActivity, CropAvatarActivity.class);
                            intent.putExtra("img_raw_path", photoPaths.get(0));
                            startActivityForResult(intent, REQ_CROP_AVATAR);
                        } else {
                            ViewUtils.showToast(mActivity, R.string.a_msg_get_image_error);
                        }
                    }
                });
        // Reached for results the chooser did not claim; the cropped file's path is read from the
        // returned Intent's data URI and uploaded.
        if (!res && requestCode == REQ_CROP_AVATAR && resultCode == Activity.RESULT_OK) {
            AccountHelper.chageAvatar(mActivity, data.getData().getPath(), new PgDlgReqHandler(mActivity, null) {
                @Override
                public void onSuccess(String userfulData) {
                    ViewUtils.showToast(mActivity, R.string.me_msg_avatar_changed);
                    // Reloads the profile so the passport card shows the new avatar.
                    requestSelfData();
                }

                @Override
                public void onFail(String errorId) {
                    ErrorCode.handleCommandError(mActivity, errorId);
                }
            });
        }
    }

    private void initViews() {
        mPassportPanel = mContentView.findViewById(R.id.rl_passport_content);
        // The holder binds profile data into the passport panel; updateView feeds it mMyself.
        mPassportViewHolder = new PassportViewHolder(mActivity, mPassportPanel);
        mPassportPanel.setOnClickListener(this);

        mPageIndicator = (TabPageIndicator) mContentView.findViewById(R.id.indicator_person_data);
        mDataPager = (ViewPager) mContentView.findViewById(R.id.pager_person_data);
        mAdapter = new PersonalAdapter();
        mDataPager.setAdapter(mAdapter);
        mPageIndicator.setViewPager(mDataPager);

        mIvLottery = mContentView.findViewById(R.id.iv_lottery);
        mIvLottery.setOnClickListener(this);

        mRlUnloginPack = mContentView.findViewById(R.id.rl_unlogin_pack);
        mRlUnloginPack.setOnClickListener(this);
        View tvLogin = mContentView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);

        // getDeclaredField searches only the exact runtime class, so a ViewPager subclass, a
        // renamed field or a different field type throws. The exception is caught here and both
        // edges stay null.
        try { //反射取得 ViewPager 的边缘效果，滑动时将其关闭
            Field fieldLeft = mDataPager.getClass().getDeclaredField("mLeftEdge");
            Field fieldRight = mDataPager.getClass().getDeclaredField("mRightEdge");

            if (fieldLeft != null && fieldRight != null) {
                fieldLeft.setAccessible(true);
                fieldRight.setAccessible(true);
                mLeftEdge = (EdgeEffectCompat) fieldLeft.get(mDataPager);
                mRightEdge = (EdgeEffectCompat) fieldRight.get(mDataPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDataPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll frame; finishing both glows and shrinking them to 0x0
                // keeps the overscroll glow from being drawn while paging.
                if(mLeftEdge != null && mRightEdge != null) {
                    mLeftEdge.finish();
                    mRightEdge.finish();
                    mLeftEdge.setSize(0, 0);
                    mRightEdge.setSize(0, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Draws whatever loadData read in onAttach, before any server response comes in.
        updateView();
    }
    @Override
    public void onSwitchToThis() {
        requestSelfData();
    }
    /**
     * When logged out, mMyself keeps its previous value and no request is sent.
     */
    private void loadData(){
        mIsLogin = AccountHelper.isLogin(mActivity);
        if(mIsLogin) {
            mMyself = PersonBean.readFromDB(mActivity, AccountHelper.getAccountUUID(mActivity));
            requestSelfData();
        }
    }
    /**
     * The logged-out branch only shows the login pack; the passport card and the lottery icon keep
     * their last state.
     */
    private void updateView() {
        if(mIsLogin){
            mPassportViewHolder.setPersonBean(mMyself);
            mRlUnloginPack.setVisibility(View.GONE);
            // The lottery entry is shown only when award_status is exactly "Y". Null or any other
            // value hides it, as does a profile not stored yet.
            if(mMyself != null && "Y".equals(mMyself.award_status)){
                mIvLottery.setVisibility(View.VISIBLE);
            }else{
                mIvLottery.setVisibility(View.GONE);
            }
        }
        else{
            mRlUnloginPack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewMessageReceive(int num) {}
    @Override
    public  void onResume() {
        super.onResume();
        // isVisible is false while the fragment is hidden or detached, so resuming behind another
        // tab skips the reload.
        if(isVisible()){
            loadData();
            updateView();
        }else{
            LogUtils.LOGD(TAG, "onResume but not visible");
        }
        // Registered on every resume and removed in onPause, so each registration is paired with
        // one removal.
        MessageControl.registerMessageListener(mActivity, this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MessageControl.unRegisterMessageListener(mActivity, this);
    }
    @Override
    public void onHideThis() {

    }
    @Override
    public boolean onBackPressed() {
        return false;
    }
    @Override
    public int getType() {
        return TYPE_PERSONAL;
    }
    /**
     * Row holder shared by both list adapters; each adapter's newView creates one, and bindView
     * reads it back from the view tag.
     */
    private class MsgViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvDate;
        public TextView tvContent;
        public TextView tvDocContent;
        public TextView tvClubName;


        public MsgViewHolder(View convertView) {
            ivAvatar = (ImageView) convertView.findViewById(R.id.iv_creator);
            tvName = (TextView) convertView.findViewById(R.id.tv_name);
            tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            tvDocContent = (TextView) convertView.findViewById(R.id.tv_doc_content);
            tvClubName = (TextView) convertView.findViewById(R.id.tv_club_name);
            // Storing the holder as the tag is what lets bindView in either adapter find it
            // without further lookups.
            convertView.setTag(this);
        }

        public void loadData(Context context, MessageLocalBean bean) {
            if (bean != null) {
                if (bean.icon != null) {
                    bean.icon.loadMessage(ivAvatar);
                }
                tvName.setText(bean.name);
                tvDate.setText(StringUtils.getUpdateTime(bean.date));
                tvContent.setText(bean.msg_content);
                tvDocContent.setText(bean.doc_content);
                tvClubName.setText(bean.club_name);

                // The text views are marked selected when the message has been read, so
                // selector-based styles can show read and unread rows differently.
                tvName.setSelected(bean.hasRead);
                tvDate.setSelected(bean.hasRead);
                tvContent.setSelected(bean.hasRead);
                tvDocContent.setSelected(bean.hasRead);
            }
        }

        /**
         * Document rows reuse the message layout; the creator's name, icon and time fill the
         * sender fields.
         */
        public void loadData(Context context, DocBean bean) {
            if (bean != null) {
                if (bean.creator_icon != null) {
                    bean.creator_icon.loadMessage(ivAvatar);
                }
                tvName.setText(bean.creator_nick_name);
                tvDate.setText(StringUtils.getUpdateTime(bean.create_time));
                tvContent.setText(bean.content);
                tvClubName.setText(bean.club_name);
                // Document rows have no quoted text, so this field is cleared explicitly.
                tvDocContent.setText("");
            }
        }
    }
    /**
     * mSize (3) must match the three titles and the three positions handled in instantiateItem.
     */
    private class PersonalAdapter extends PagerAdapter{
        private int mSize = 3;
        /**
         * The titles are resolved from mActivity when the adapter is built, so it must be created
         * after onAttach.
         */
        private String[] mPagerTitle = {mActivity.getString(R.string.a_label_history),
                                        mActivity.getString(R.string.a_label_reply),
                                        mActivity.getString(R.string.a_label_tongzhi)};

        private View[] mViews = new View[mSize];

        public PersonalAdapter() {
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                if (mPackDocHistroy == null) {
                    mPackDocHistroy = new PackDocHistroy();
                }
                mViews[position] = mPackDocHistroy.getView();
            }else if(position == 1){
                if(mPackReplyMessage == null){
                    // The reply page takes the COMMENT, DOC and LIKE ordinals under loader id 101
                    // and the system page takes SCHEDULE and SYSTEM under 102. All loaders share
                    // the activity's LoaderManager, so these ids must differ from each other and
                    // from LOAD_DOC (1001).
                    mPackReplyMessage = new PackMessage(new int[]{
                                                                    MessageLocalBean.MessageType.COMMENT.ordinal(),
                                                                    MessageLocalBean.MessageType.DOC.ordinal(),
                                                                    MessageLocalBean.MessageType.LIKE.ordinal()
                                                                 }, 101);
                }
                mViews[position] = mPackReplyMessage.getView();
            }else if(position == 2){
                if(mPackSysMessage == null){
                   mPackSysMessage = new PackMessage(new int[]{
                                                                MessageLocalBean.MessageType.SCHEDULE.ordinal(),
                                                                MessageLocalBean.MessageType.SYSTEM.ordinal()
                                                              }, 102);
                 }
                mViews[position] = mPackSysMessage.getView();
            }
            container.addView(mViews[position]);
            return mViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the pack and its loader stay alive, so the same view can be
            // added again later.
            container.removeView(mViews[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPagerTitle[position];
        }
    }
    /**
     * History page: lists documents that have a local read time, newest first.
     */
    private class PackDocHistroy {
        private static final int LOAD_DOC = 1001;

        private ListView mListDocHistory;
        private View mRlEmptyView;
        private ImageView mIvEmpty;
        private TextView mTvEmptyInfo;

        private HisDocAdapter mAdapter;
        private View mContentView;

        private LoaderManager.LoaderCallbacks<Cursor> mPostLoader;

        public PackDocHistroy() {
            initViews();
            initData();
        }
        public View getView(){
            return mContentView;
        }
        /**
         * The first call creates the callbacks and calls initLoader; a later call with the
         * callbacks already set restarts the loader, which runs the query again.
         */
        private void initData() {
            LogUtils.LOGD(TAG, "loadNewListInfo start");

            if (mPostLoader == null) {
                mPostLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                        final String[] wargs = null;
                        // Keeps rows with a positive local_read_time, meaning documents opened on
                        // this device, and orders the latest read first.
                        final String where = "local_read_time>0";
                        final String order = "local_read_time DESC";

                        CursorLoader cl = new CursorLoader(mActivity,
                                Acg.Doc.CONTENT_URI,
                                null, where, wargs, order);
                        // Content changes trigger at most one reload every 500 ms.
                        cl.setUpdateThrottle(500);
                        return cl;
                    }


                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

                        LogUtils.LOGD(TAG, "loadNewListInfo onLoadFinished = " + data);

                        // The first cursor creates the adapter; later cursors go through
                        // changeCursor, which closes the previous cursor.
                        if (mAdapter == null) {
                            mAdapter = new HisDocAdapter(mActivity, data);
                            mListDocHistory.setAdapter(mAdapter);
                        } else {
                            mAdapter.changeCursor(data);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        LogUtils.LOGD(TAG, "loadNewListInfo onLoaderReset");
                    }
                };
                // Uses the activity's LoaderManager, so the loader's lifetime follows the
                // activity, not this fragment.
                mActivity.getSupportLoaderManager().initLoader(LOAD_DOC, null, mPostLoader);
            } else {
                mActivity.getSupportLoaderManager().restartLoader(LOAD_DOC, null, mPostLoader);
            }
        }
        private void initViews() {
            mContentView = LayoutInflater.from(mActivity).inflate(R.layout.ac_one_list_samller, null);

            mListDocHistory = (ListView) mContentView.findViewById(R.id.list);

            mListDocHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem is overridden to return the row's uuid string, which the detail
                    // screen receives as its "uuid" extra.
                    final String uuid = (String) mAdapter.getItem(position);
                    Intent intent = new Intent(mActivity, DocDetailActivity.class);
                    intent.putExtra("uuid",uuid);
                    startActivity(intent);
                }
            });

            mTvEmptyInfo = (TextView) mContentView.findViewById(R.id.tv_empty_info);

            // ListView shows the empty view while the adapter is null or has no rows, which also
            // covers the time before the first load finishes.
            mListDocHistory.setEmptyView(mTvEmptyInfo);
            mTvEmptyInfo.setText(R.string.a_empty_my_history);
        }

        private class HisDocAdapter extends CursorAdapter {
            public HisDocAdapter(Context context, Cursor c) {
                // false turns off auto-requery; updates arrive as new cursors from the loader.
                super(context, c, false);
            }

            @Override
            public Object getItem(int position) {
                // Moves the adapter's cursor to the row; CursorAdapter.getView moves it again
                // before each bind, so rendering is not affected.
                mCursor.moveToPosition(position);
                return mCursor.getString(mCursor.getColumnIndex("uuid"));
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                MsgViewHolder holder = ((MsgViewHolder) view.getTag());
                final DocBean mdoc = DocBean.readFromDB(context, cursor, false);
                holder.loadData(mActivity,mdoc);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final View contentView = LayoutInflater.from(context).inflate(R.layout.item_message_new, parent, false);
                new MsgViewHolder(contentView);
                return contentView;
            }

            private class ViewHolder {
                private TextView tvTitle;
                private TextView tvDate;
                private TextView tvContent1;
                private TextView tvContent2;
            }
        }

    }
    /**
     * One message page: mAcceptType limits which message types are queried, and mLoadId keeps its
     * loader apart from the other pages'.
     */
    private class PackMessage {
        private ListView mListMessages;
        private LoaderManager.LoaderCallbacks<Cursor> mMessageLoader;

        private MessageListAdapter mAdapter;
        private View mContentView;
        private int[] mAcceptType;
        private int mLoadId;

        public PackMessage(int[] type,int loadId){
            mAcceptType = type;
            mLoadId = loadId;
            // Unlike the history pack, the loader starts inside initViews through loadMessageInfo,
            // so the page begins loading as soon as it is built.
            initViews();
        }
        public View getView(){
            return mContentView;
        }

        private void initViews() {
            mContentView = LayoutInflater.from(mActivity).inflate(R.layout.ac_one_list_samller, null);

            mListMessages = (ListView) mContentView.findViewById(R.id.list);
            mListMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final MessageLocalBean bean = (MessageLocalBean)
                            mAdapter.getItem(position);
                    // Opens the message, then marks it read in the DB whatever its type.
                    bean.go2MessageContent(mActivity);
                    //目前是所有的消息类型点了以后会自动变为已读
                    DbServerDataUtils.updateMessageRead(mActivity, bean.id);
                }
            });
            mListMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final MessageLocalBean bean = (MessageLocalBean)
                            mAdapter.getItem(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.a_dlg_title);
                    builder.setMessage(R.string.a_dlg_delete_message);
                    builder.setPositiveButton(R.string.a_dlg_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the bean captured at long-press time, not the row at that
                            // position when the user confirms.
                            clearOneMessage(bean);
                            LogUtils.LOGD(TAG, "delete message item");
                        }
                    });
                    builder.setNegativeButton(R.string.a_dlg_cancel, null);
                    builder.create().show();
                    // Returning true consumes the long press, so no item click fires after it.
                    return true;
                }
            });
            mListMessages.setDivider(null);
            mListMessages.setDividerHeight(0);
            // The top padding of 12 is in raw pixels, not dp.
            mListMessages.setPadding(0, 12, 0, 0);
            loadMessageInfo();
        }

        private void loadMessageInfo() {
            if (mMessageLoader == null) {
                mMessageLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // The filter is built from integer ordinals, so no quoting is needed. For
                        // types {3,5} the loop gives "type=3 OR type=5"; a null or empty array
                        // leaves where null, which matches every message.
                        String where = null;
                        if(mAcceptType != null && mAcceptType.length >0) {
                            where = "";
                            for(int i = 0; i < mAcceptType.length; i++){
                                final int type = mAcceptType[i];
                                if(i != mAcceptType.length -1)
                                    where+="type="+type+" OR ";
                                else where+="type="+type;
                            }
                        }

                        final String order = "time DESC";
                        CursorLoader cl = new CursorLoader(mActivity,
                                Acg.Message.CONTENT_URI,
                                null, where, null, order);
                        cl.setUpdateThrottle(500);
                        return cl;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        LogUtils.LOGD(TAG, "loadMessageInfo onLoadFinished");
                        if (mAdapter == null) {
                            mAdapter = new MessageListAdapter(mActivity, data);
                            mListMessages.setAdapter(mAdapter);
                        } else {
                            mAdapter.changeCursor(data);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        LogUtils.LOGD(TAG, "loadMessageInfo onLoaderReset");
                    }
                };
                mActivity.getSupportLoaderManager().initLoader(mLoadId, null, mMessageLoader);
            } else {
                mActivity.getSupportLoaderManager().restartLoader(mLoadId, null, mMessageLoader);
            }
        }
        /**
         * Asks for confirmation before clearing every stored message; showing the dialog is
         * wrapped so that a failure to show it is logged rather than thrown.
         */
        private void clearAllMessage() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.a_dlg_title);
            builder.setMessage(R.string.a_dlg_msg_clear_all_message);
            builder.setPositiveButton(R.string.a_dlg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DbServerDataUtils.clearAllMessage(mActivity);
                }
            });
            builder.setNegativeButton(R.string.a_dlg_cancel, null);
            try {
                builder.create().show();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        }
        /**
         * Removes the row by its id; the list changes only when the loader delivers a new cursor.
         */
        private void clearOneMessage(MessageLocalBean bean) {
            DbServerDataUtils.removeOneMessage(mActivity, bean.id);
        }

        private class MessageListAdapter extends CursorAdapter {
            public MessageListAdapter(Context context, Cursor c) {
                super(context, c, false);
            }

            @Override
            public void bindView(View contentView, Context context, Cursor cursor) {
                final MsgViewHolder holder = (MsgViewHolder) contentView.getTag();
                // Each bind reads a new MessageLocalBean from the current row.
                final MessageLocalBean bean = MessageLocalBean.readFromDB(context, cursor);
                holder.loadData(mActivity, bean);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final View contentView = LayoutInflater.from(context).inflate(R.layout.item_message_new, parent, false);
                new MsgViewHolder(contentView);
                return contentView;
            }

            /**
             * Builds a new bean from the row at this position each call, so click handlers get a
             * snapshot and not a live cursor view.
             */
            @Override
            public Object getItem(int position) {
                final Cursor c = getCursor();
                c.moveToPosition(position);

                return MessageLocalBean.readFromDB(mContext, c);
            }
        }
    }
}
