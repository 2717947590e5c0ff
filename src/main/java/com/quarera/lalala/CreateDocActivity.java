/*
 * Runs the screen for writing a new post in a club, identified by the "uuid" intent extra. The
 * content box shows a live count of characters left, and the title box is shown only for an
 * official club. Up to nine images can be attached; they are kept as paths in mIconPaths, which
 * the image chooser, the thumbnail strip, the preview and the delete dialog all read and change.
 * Publishing checks the lengths, turns the images into upload files, sends the post through
 * ClubTask.createDoc and, on success, raises the local post count and notifies observers of the
 * new post's URI. Any edit sets mHasModified, which makes the back key ask before leaving.
 */
package com.quarera.lalala;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarera.app.AlertDialog;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.FileUtil;
import com.quarera.utils.StorageUtils;
import com.quarera.utils.ViewUtils;

import java.util.ArrayList;

public class CreateDocActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CreateDocActivity";
    private static final int TITLE_LIMIT = 40;
    private static final int CONTENT_LIMIT = 3000;

    /**
     * Upper bound on attached images, checked by choosePhoto, passed to the chooser dialog, and
     * used by onGetPhotos to hide the trailing add button once the strip is full.
     */
    private static final int ICON_NUM_LIMIT = 9;

    private EditText mEdtTitle;
    private EditText mEdtContent;

    private HorizontalScrollView mScrollIcons;
    private LinearLayout mLlIconRoot;

    private TextView mTvContentNumRemain;

    private View mIvAddPhotoEmpty;
    private View mIvAddPhotoTail;

    /**
     * Paths of the chosen images in display order; the thumbnail views carry the same path strings
     * as tags, so removal and preview find entries by value.
     */
    private ArrayList<String> mIconPaths = new ArrayList<>();

    private DocBean mDocBean;

    private String mClubId;

    private String mTitle;
    private String mContent;

    private boolean mHasModified = false; // 是否编辑过内容

    /**
     * Characters left before CONTENT_LIMIT; it goes negative while the content is too long, e.g.
     * 3012 characters gives -12.
     */
    private int mContentRemain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_create_doc);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_create_post);
        mTvMenu1.setVisibility(View.VISIBLE);
        mTvMenu1.setOnClickListener(this);
        mTvMenu1.setText(R.string.a_label_menu_publish_doc);

        mClubId = getIntent().getStringExtra("uuid");

        mContentRemain = CONTENT_LIMIT;
        initViews();
    }

    /**
     * Static, so it is shared by every instance; it is set from the empty-state add button's
     * height after that view is laid out and is used as the width and height of each thumbnail.
     */
    private static int ICON_SIZE;
    private void initViews() {
        mEdtTitle = (EditText) findViewById(R.id.edt_title);
        mEdtContent = (EditText) findViewById(R.id.edt_content);
        mTvContentNumRemain = (TextView) findViewById(R.id.tv_content_rm);
        mIvAddPhotoEmpty = findViewById(R.id.iv_add_photo);
        mIvAddPhotoEmpty.post(new Runnable() {
            @Override
            public void run() {
                ICON_SIZE = mIvAddPhotoEmpty.getHeight();
            }
        });
        mIvAddPhotoTail = findViewById(R.id.iv_add_photo_tail);
        mIvAddPhotoEmpty.setOnClickListener(this);
        mIvAddPhotoTail.setOnClickListener(this);

        mScrollIcons = (HorizontalScrollView) findViewById(R.id.hoscroll_doc_icons);
        mLlIconRoot = (LinearLayout) findViewById(R.id.ll_doc_icons_root);

        // If no club record is found locally, the title box keeps whatever visibility the layout
        // gives it.
        if(ClubBean.readFromDB(this, mClubId)!=null){
            if(ClubBean.readFromDB(this, mClubId).isOfficalClub()){
                mEdtTitle.setVisibility(View.VISIBLE);
            } else{
                mEdtTitle.setVisibility(View.GONE);
            }
        }

        mEdtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The selected state doubles as a flag, so the over-limit toast shows once when
                // the title passes 40 characters and again only after it has dropped back within
                // the limit.
                if (s.length() > TITLE_LIMIT) {
                    if (!mEdtTitle.isSelected()) {
                        mEdtTitle.setSelected(true);
                        ViewUtils.showCenterToast(CreateDocActivity.this, R.string.a_msg_doc_title_limit);
                    }
                } else {
                    mEdtTitle.setSelected(false);
                }
                mTitle = s.toString();
                mHasModified = true;
            }
        });
        mEdtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Content over the limit is still accepted here; the counter turns red and
                // createPost refuses to publish.
                mContentRemain = CONTENT_LIMIT - s.length();
                // Hard cut once the text runs far past the limit
                if(mContentRemain <= -1000) {
                    // Calling setText here runs this watcher again: at 4000 characters the
                    // remainder is -1000, the text is cut to 3999, and the second pass sees -999,
                    // so it is not cut again.
                    mEdtContent.setText(mEdtContent.getText().subSequence(0, 3999));
                }
                mContent = s.toString();

                updateTextNumRemain(mTvContentNumRemain, mContentRemain);
                mHasModified = true;
            }
        });
    }

    /**
     * Builds the upload list from mIconPaths. A path that passes isValidImageFile is decoded at
     * server size and written as a new JPEG temp file named from the current time. A path that
     * fails that test but is a GIF is sent unchanged. Any other path, and any image that fails to
     * decode or save, is skipped without notice, so the list can be shorter than mIconPaths.
     */
    private ArrayList<FileBean> handleUploadImage() {
        ArrayList<FileBean> fbs = new ArrayList<>();
        for (int i = 0; i < mIconPaths.size(); i++) {
            if (FileUtil.isValidImageFile(mIconPaths.get(i))) {
                Bitmap bm = BitmapUtils.getServerSizeBitmap(this, mIconPaths.get(i));
                if (bm != null) {
                    String path = StorageUtils.getTempFile(System.currentTimeMillis() + ".jpg").getAbsolutePath();
                    boolean res = BitmapUtils.saveAsJpg(bm, path);
                    if (res) {
                        FileBean fb = new FileBean();
                        fb.path = path;
                        fbs.add(fb);
                    }
                }
            } else if (FileUtil.isGif(mIconPaths.get(i))) {
                FileBean fb = new FileBean();
                fb.path = mIconPaths.get(i);
                fbs.add(fb);
            }

        }
        return fbs;
    }

    private void createPost() {
        // A null title is allowed, which is the case when the title box is hidden and never typed
        // in.
        if (mTitle != null && mTitle.length() > TITLE_LIMIT) {
            ViewUtils.showCenterToast(this, R.string.a_msg_doc_title_limit);
            return;
        }
        if (TextUtils.isEmpty(mContent)) {
            ViewUtils.showCenterToast(this, R.string.a_msg_doc_content_cannot_null);
            return;
        }
        // No message here; the red negative counter is the only hint the user gets.
        if (mContent.length() > CONTENT_LIMIT) {
            return;
        }
        mDocBean = new DocBean();
        mDocBean.title = mTitle;
        mDocBean.content = mContent;
        mDocBean.club_id = mClubId;
        // Image conversion runs synchronously on this thread before the request is sent.
        mDocBean.icon = handleUploadImage();
        mDocBean.creator_id = AccountHelper.getAccountUUID(this);
        ClubTask.createDoc(this, mDocBean, new PgDlgReqHandler(this, null) {
            @Override
            public void onSuccess(String userfulData) {
                // Keeps a per-club count of local posts in step with the server by adding one to
                // the stored value.
                int persist = DbServerDataUtils.getClubLocalDocNum(CreateDocActivity.this, mClubId);
                DbServerDataUtils.saveClubLocalDocNum(CreateDocActivity.this, mClubId, persist + 1);
                // The success payload is used as the new post's id, appended to the post content
                // URI so observers of that URI reload.
                Uri newUri = Uri.withAppendedPath(Acg.Doc.CONTENT_UUID, userfulData);
                getContentResolver().notifyChange(newUri, null);
                finish();
                ViewUtils.showToast(CreateDocActivity.this, R.string.a_msg_create_doc_success);
            }

            @Override
            public void onFail(String errorId) {
                boolean handled = ErrorCode.showErrorMsgByCode(CreateDocActivity.this, errorId);
                if (!handled) {
                    ViewUtils.showToast(CreateDocActivity.this, R.string.a_msg_create_doc_faile_unknown);
                }
            }
        });
    }

    private void choosePhoto() {
        // The chooser receives the current list and the limit, so it can respect the space still
        // free.
        if (mIconPaths.size() < ICON_NUM_LIMIT) {
            try {
                DialogUtils.createImgChooseDlg(CreateDocActivity.this, null, CreateDocActivity.this, mIconPaths, ICON_NUM_LIMIT).show();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
        } else {
            ViewUtils.showToast(this, R.string.a_msg_create_doc_9_jpg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the one from the preview screen, is passed to the chooser's
        // result handler, which calls back only when it has photos.
        DialogUtils.handleImgChooseResult(this, requestCode, resultCode, data, new DialogUtils.OnPhotoGetListener() {
            @Override
            public void onPhotoGet(ArrayList<String> photoPaths, boolean emptyExisting) {
                if (emptyExisting) {
                    // Replacing the field is enough for the thumbnail click handlers, because they
                    // read mIconPaths when clicked rather than keeping the old list.
                    mIconPaths = photoPaths;
                } else {
                    mIconPaths.addAll(photoPaths);
                }
                onGetPhotos();
            }
        });
    }

    /**
     * Rebuilds the whole strip from mIconPaths. With an empty list it shows the empty-state button
     * instead. With more than ICON_NUM_LIMIT paths neither branch runs, so the strip and
     * mHasModified stay unchanged.
     */
    private void onGetPhotos() {
        if (mIconPaths.size() == 0) {
            mScrollIcons.setVisibility(View.GONE);
            mIvAddPhotoEmpty.setVisibility(View.VISIBLE);
        } else if (mIconPaths.size() <= ICON_NUM_LIMIT) {
            mLlIconRoot.removeAllViews();
            // The trailing add button is put back first so each thumbnail can be inserted just
            // before it: with two photos the children go [tail], then [p0, tail], then [p0, p1,
            // tail].
            mLlIconRoot.addView(mIvAddPhotoTail);
            mLlIconRoot.setVisibility(View.VISIBLE);
            if (mIconPaths.size() == ICON_NUM_LIMIT) {
                mScrollIcons.setVisibility(View.VISIBLE);
                mIvAddPhotoTail.setVisibility(View.GONE);
                mIvAddPhotoEmpty.setVisibility(View.GONE);
            } else {
                mScrollIcons.setVisibility(View.VISIBLE);
                mIvAddPhotoEmpty.setVisibility(View.GONE);
            }
            for (int i = 0; i < mIconPaths.size(); i++) {
                ImageView iv = new ImageView(this);
                // Thumbnails are loaded on the UI thread at ICON_SIZE, the value measured from the
                // add button.
                Bitmap bm = BitmapUtils.loadThumb(mIconPaths.get(i), ICON_SIZE, ICON_SIZE, false);
                iv.setTag(mIconPaths.get(i));
                iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CreateDocActivity.this, ImageBigSelectActivity.class);
                        intent.putExtra("preview_image", mIconPaths);
                        // indexOf returns the first match, so if the same path was picked twice
                        // the preview opens at its first copy.
                        intent.putExtra("first_image_index", mIconPaths.indexOf((String) v.getTag()));
                        intent.putExtra("can_select", false);
                        startActivityForResult(intent, REQ_CODE_IMAGE_PREVIEW);
                    }
                });
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so no click follows it.
                        removePhoto(iv, (String) v.getTag());
                        return true;
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
                params.leftMargin = AppConfig.dp2px(4);
                mLlIconRoot.addView(iv, mLlIconRoot.getChildCount() - 1, params);
            }
            mHasModified = true;
        }
    }

    /**
     * On confirm, removes the thumbnail view and the first list entry equal to path. The trailing
     * add button is shown again because the count is now below the limit, and the empty-state
     * button returns when nothing is left. Failures to show the dialog are logged instead of
     * thrown.
     */
    private void removePhoto(final ImageView iv, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.a_dlg_title);
        builder.setMessage(R.string.a_dlg_delete_doc_icon);
        builder.setPositiveButton(R.string.a_dlg_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLlIconRoot.removeView(iv);
                mIconPaths.remove(path);
                if (mIconPaths.size() == 0) {
                    mScrollIcons.setVisibility(View.GONE);
                    mIvAddPhotoEmpty.setVisibility(View.VISIBLE);
                }
                mIvAddPhotoTail.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(R.string.a_dlg_cancel, null);
        try {
            builder.create().show();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
        }
    }

    private void updateTextNumRemain(TextView tv, int charRemain) {
        // Negative values are shown with their minus sign, e.g. -12, in the error colour.
        tv.setText(charRemain + "");
        if (charRemain >= 0) {
            tv.setTextColor(Color.DKGRAY);
        } else {
            tv.setTextColor(getResources().getColor(R.color.red_error));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action-bar menu item set up in onCreate acts as the publish button.
            case R.id.tv_menu_1:
                createPost();
                break;
            // The empty-state button and the trailing button in the strip both open the same
            // chooser.
            case R.id.iv_add_photo:
            case R.id.iv_add_photo_tail:
                choosePhoto();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Typing into either box, including the text set by the content cut, and any successful
        // photo rebuild set this flag; deleting a photo does not.
        if(mHasModified){
            DialogUtils.showAbandonModifyDlg(this);
        } else{
            super.onBackPressed();
        }
    }


    /**
     * Request code for the full-screen preview opened from a thumbnail; its result goes through
     * onActivityResult like any other.
     */
    private static final int REQ_CODE_IMAGE_PREVIEW = 2000;
    private static final int REQ_GET_EDIT_VERSION = 2333;
}
