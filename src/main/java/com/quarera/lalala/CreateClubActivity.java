/*
 * Runs a screen that either creates a new club or edits an existing one, chosen by an int extra,
 * and keeps a ClubBean in mNewClub as the single working copy. Text watchers on the title,
 * description and five tag boxes copy edits into that bean or into the tag previews and set
 * mHasModified, which onBackPressed checks before letting the user leave. Picking an image goes
 * through a chooser dialog, then onActivityResult sends the photo to a crop screen and handles the
 * cropped file. In edit mode the cropped file is uploaded at once as icon or background; in create
 * mode it becomes the new club's icon. The menu button validates the bean and sends it with
 * createClub or modifyClubAll, finishing the screen on success.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarera.app.AlertDialog;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.FileBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.otaku.ClubTask;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.log.LogUtils;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.TagTextView;
import com.ta.annotation.TAInjectView;

import java.io.File;
import java.util.ArrayList;

public class CreateClubActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CreateClubActivity";

	/**
	 * Intent extra key carrying EXTRA_VALUE_CREATE_DOC or EXTRA_VALUE_EDIT_DOC; onCreate treats a
	 * missing extra as create.
	 */
	public static final String EXTRA_KEY_ACTION = "extra_key_action";
	public static final int EXTRA_VALUE_CREATE_DOC = 0;
	public static final int EXTRA_VALUE_EDIT_DOC = 1;

	/**
	 * Request code for the crop screen; onActivityResult checks it only after the image chooser
	 * helper reports that it did not handle the result.
	 */
	private static final int REQ_CROP_ICON = 101;

	@TAInjectView(id = R.id.edt_title)
	private EditText mEdtTitle;
	@TAInjectView(id = R.id.edt_content)
	private EditText mEdtContent;

	/**
	 * Three parallel arrays indexed by tag slot 0 to 4: the editable box, its preview, and the row
	 * holding both, so index i in each refers to the same slot.
	 */
	private EditText[] mEdtTagContents;
	private TagTextView[] mTagViews;
	private LinearLayout[] mLlTagRoots;

	private ImageView mIvPhoto;

	private View mTvAddTag;
	/**
	 * Looked up only when editing an official club, so these stay null otherwise; their click
	 * listeners are attached only in that case.
	 */
	private View mRlClubBackground;
	private ImageView mIvClubBackground;

	private int mAction;

	/**
	 * Set in onClick just before the chooser opens and read twice in onActivityResult: to decide
	 * whether the crop gets a fixed ratio and whether the result goes to the icon or the
	 * background.
	 */
	private boolean mIsChooseClubIcon;
	/**
	 * Set by every watcher and by picking a create-mode icon; edit-mode image uploads leave it
	 * unchanged because they are saved on the server at once.
	 */
	private boolean mHasModified = false;

	private ClubBean mNewClub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_create_club);
		mAction = getIntent().getIntExtra(EXTRA_KEY_ACTION, EXTRA_VALUE_CREATE_DOC);
		initNormalActionBar();
		if (mAction == EXTRA_VALUE_CREATE_DOC) {
			mTvTitle.setText(R.string.a_label_create_club);
			mTvMenu1.setText(R.string.a_label_menu_create_club);
			mNewClub = new ClubBean();
		} else if (mAction == EXTRA_VALUE_EDIT_DOC) {
			mTvTitle.setText(R.string.a_label_edit_club);
			mTvMenu1.setText(R.string.a_label_menu_edit_club);
			String uuid = getIntent().getStringExtra("uuid");
			// Edit mode loads the club from the local database by the "uuid" extra; if nothing is
			// found the screen finishes before any view setup.
			mNewClub = ClubBean.readFromDB(CreateClubActivity.this, uuid);
			if (mNewClub == null) {
				LogUtils.LOGD(TAG, "error edit empty club");
				CreateClubActivity.this.finish();
				return;
			}
		}
		mTvMenu1.setVisibility(View.VISIBLE);
		mTvMenu1.setOnClickListener(this);
		// initViews runs before bindViews, so the setText calls in bindViews pass through the
		// watchers, which write the same values back into mNewClub; the flag they set is cleared
		// after.
		initViews();
		bindViews();
		mHasModified = false;
	}

	private void bindViews() {
		if (mAction == EXTRA_VALUE_EDIT_DOC) {
			// A club may have no icon, in which case the icon view keeps its layout default.
			if (mNewClub.icon != null) {
				mNewClub.icon.loadClubThumb(mIvPhoto);
			}
			mEdtTitle.setText(mNewClub.title);
			mEdtContent.setText(mNewClub.description);
			// Example: a club with 3 tags shows rows 0 to 2 with their text and hides rows 3 and
			// 4, leaving the add button visible.
			for (int i = 0; i < 5; i++) {
				EditText edt = mEdtTagContents[i];
				final TagTextView tagview = mTagViews[i];
				if (mNewClub.tag != null && mNewClub.tag.length > i) {
					mLlTagRoots[i].setVisibility(View.VISIBLE);
					tagview.setText(mNewClub.tag[i]);
					edt.setText(mNewClub.tag[i]);
				} else {
					mLlTagRoots[i].setVisibility(View.GONE);
				}
			}
			// With all five rows shown there is no hidden row for the add button to reveal, so it
			// is hidden.
			if (mNewClub.tag != null && mNewClub.tag.length == 5) {
				mTvAddTag.setVisibility(View.GONE);
			} else {
				mTvAddTag.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initViews() {
		mIvPhoto = (ImageView) findViewById(R.id.iv_icon);
		mIvPhoto.setOnClickListener(this);

		mEdtTitle = (EditText) findViewById(R.id.edt_title);
		mEdtContent = (EditText) findViewById(R.id.edt_content);

		mEdtTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mNewClub.title = s.toString();
				// Over 10 characters only marks the field selected; input is not blocked, and the
				// real title check is isLeagleClubTitle at submit time.
				if (s.length() > 10) {
					if (!mEdtTitle.isSelected()) {
						mEdtTitle.setSelected(true);
					}
				} else {
					mEdtTitle.setSelected(false);
				}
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
				mNewClub.description = s.toString();
				// Same 10-character selected threshold as the title; the limit enforced at submit
				// is 140.
				if (s.length() > 10) {
					if (!mEdtContent.isSelected()) {
						mEdtContent.setSelected(true);
					}
				} else {
					mEdtContent.setSelected(false);
				}
				mHasModified = true;
			}
		});

		mLlTagRoots = new LinearLayout[] {
				(LinearLayout) findViewById(R.id.ll_tag_pack_1),
				(LinearLayout) findViewById(R.id.ll_tag_pack_2),
				(LinearLayout) findViewById(R.id.ll_tag_pack_3),
				(LinearLayout) findViewById(R.id.ll_tag_pack_4),
				(LinearLayout) findViewById(R.id.ll_tag_pack_5)
		};
		mTagViews = new TagTextView[] {
				(TagTextView) findViewById(R.id.tag_club_1),
				(TagTextView) findViewById(R.id.tag_club_2),
				(TagTextView) findViewById(R.id.tag_club_3),
				(TagTextView) findViewById(R.id.tag_club_4),
				(TagTextView) findViewById(R.id.tag_club_5)
		};
		mEdtTagContents = new EditText[] {
				(EditText) findViewById(R.id.edt_club_tag_1),
				(EditText) findViewById(R.id.edt_club_tag_2),
				(EditText) findViewById(R.id.edt_club_tag_3),
				(EditText) findViewById(R.id.edt_club_tag_4),
				(EditText) findViewById(R.id.edt_club_tag_5)
		};
		// One watcher per slot, capturing that slot's box and preview through final locals.
		for (int i = 0; i < 5; i++) {
			final EditText edt = mEdtTagContents[i];
			final TagTextView tagview = mTagViews[i];
			edt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Over 4 characters only flags the box; the preview keeps the last value of 4
					// or fewer, so typing "abcde" leaves "abcd" shown. Submit reads the box text,
					// not the preview.
					if (s.length() > 4) {
						edt.setSelected(true);
					} else {
						edt.setSelected(false);
						tagview.setTag(s.toString());
					}
					mHasModified = true;
				}
			});
		}

		mTvAddTag = findViewById(R.id.tv_add_tag);
		mTvAddTag.setOnClickListener(this);

		// Background views are wired only when editing an official club.
		if (mAction == EXTRA_VALUE_EDIT_DOC && mNewClub.isOfficalClub()) {
			mRlClubBackground = findViewById(R.id.rl_club_background);
			mIvClubBackground = (ImageView) findViewById(R.id.iv_club_background);
			mRlClubBackground.setOnClickListener(this);
			mIvClubBackground.setOnClickListener(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result means the helper handled this result as an image choice; only otherwise is
		// the crop result checked below.
		boolean res = DialogUtils.handleImgChooseResult(this, requestCode, resultCode, data,
				new DialogUtils.OnPhotoGetListener() {

					@Override
					public void onPhotoGet(ArrayList<String> photoPaths, boolean override) {
						boolean hasFile = false;
						if (photoPaths != null && photoPaths.size() > 0) {
							// Only the first path is used, matching the chooser's limit of 1; a
							// missing or nonexistent file ends in the error toast.
							String path = photoPaths.get(0);
							File file = new File(path);
							if (file.exists()) {
								hasFile = true;
								Intent intent = new Intent(CreateClubActivity.this, CropAvatarActivity.class);
								intent.putExtra("img_raw_path", path);
								// Icon crops pass no ratio extra; background crops pass 2.68F
								// under "img_ration".
								if (!mIsChooseClubIcon) {
									intent.putExtra("img_ration", 2.68F);
								}
								startActivityForResult(intent, REQ_CROP_ICON);
							}
						}
						if (!hasFile) {
							ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_get_image_error);
						}
					}
				});
		if (!res) {
			if (requestCode == REQ_CROP_ICON) {
				if (resultCode == RESULT_OK) {
					// The crop screen returns its output file as the path of the result data's
					// URI.
					String path = data.getData().getPath();
					LogUtils.LOGD(TAG, "upload to server fb path = " + path);
					final FileBean fb = new FileBean();
					fb.path = path;
					// Edit mode uploads the crop immediately; create mode keeps it in
					// mNewClub.icon until createClub sends the whole club.
					if (mAction == EXTRA_VALUE_EDIT_DOC) {
						if (mIsChooseClubIcon) {
							modifyIcon(path);
						} else {
							modifyBackground(path);
						}
					} else if (mAction == EXTRA_VALUE_CREATE_DOC) {
						mNewClub.icon = fb;
						Bitmap bm;
						// Before layout the view width is 0, so the thumb falls back to 400x400.
						if (mIvPhoto.getWidth() > 0) {
							bm = BitmapUtils.loadThumb(path, mIvPhoto.getWidth(), mIvPhoto.getHeight());
						} else {
							bm = BitmapUtils.loadThumb(path, 400, 400);
						}
						mIvPhoto.setImageBitmap(bm);
						mHasModified = true;
					}
				}
			}
		}
	}

	/**
	 * Uploads a new icon for the club's uuid and, on success, redraws mIvPhoto from the local
	 * cropped file rather than downloading it.
	 */
	private void modifyIcon(final String path) {
		ClubTask.chageClubIcon(this, mNewClub.uuid, path,
				new PgDlgReqHandler(this, null) {

					@Override
					public void onSuccess(String userfulData) {
						ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_icon_success);
						// reload image
						CreateClubActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Bitmap bm;
								if (mIvPhoto.getWidth() > 0) {
									bm = BitmapUtils.loadThumb(
											path, mIvPhoto.getWidth(), mIvPhoto.getHeight());
								} else {
									bm = BitmapUtils.loadThumb(path, 400, 400);
								}
								mIvPhoto.setImageBitmap(bm);
							}
						});
					}

					@Override
					public void onFail(String errorId) {
						// showErrorMsgByCode returns false when it showed nothing for this code,
						// so a generic failure toast is shown instead.
						if (!ErrorCode.showErrorMsgByCode(CreateClubActivity.this, errorId)) {
							ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_icon_fail);
						}
					}
				});
	}

	private void modifyBackground(final String path) {
		ClubTask.chageClubBackground(this, mNewClub.uuid, path,
				new PgDlgReqHandler(this, null) {

					@Override
					public void onSuccess(String userfulData) {
						ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_bg_success);
						// reload image
						Bitmap bm = BitmapUtils.loadThumb(path, BitmapUtils.WIDTH_CLUB_BACKGROUND,
								BitmapUtils.HEIGHT_CLUB_BACKGROUND);
						mIvClubBackground.setImageBitmap(bm);
					}

					@Override
					public void onFail(String errorId) {
						if (!ErrorCode.showErrorMsgByCode(CreateClubActivity.this, errorId)) {
							ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_bg_fail);
						}
					}
				});
	}

	/**
	 * Checks run in order and stop at the first failure, focusing the offending field; this
	 * matches createClub except for the icon check, since edit-mode icons are uploaded separately.
	 */
	private void editClub() {
		if (TextUtils.isEmpty(mNewClub.title)) {
			mEdtTitle.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_title_not_null);
		} else if (TextUtils.isEmpty(mNewClub.description)) {
			mEdtContent.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_brief_not_null);
		} else if (!StringUtils.isLeagleClubTitle(mNewClub.title)) {
			mEdtTitle.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_title_illegal);
		} else if (mNewClub.description.length() > 140) {
			mEdtContent.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_brief_illegal);
		} else {
			// Tags are read from all five boxes, hidden rows included, skipping empty ones and
			// compacting the rest: slots 0 and 2 filled gives a two-element array. The result
			// replaces mNewClub.tag even if the check below then fails.
			ArrayList<String> tags = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				String tag = mEdtTagContents[i].getText().toString();
				if (!TextUtils.isEmpty(tag)) {
					tags.add(tag);
				}
			}
			mNewClub.tag = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				mNewClub.tag[i] = tags.get(i);
			}
			if (mNewClub.tag.length == 0) {
				ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_tag_at_least_one);
				mEdtTagContents[0].requestFocus();
			} else {
				// Title, description and tags are sent together in one request for this uuid.
				OtakuCommand.modifyClubAll(this, mNewClub.uuid, mNewClub.title,
						mNewClub.description, mNewClub.tag, new PgDlgReqHandler(this, null) {

							@Override
							public void onSuccess(String userfulData) {
								CreateClubActivity.this.finish();
								ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_all_success);
							}

							@Override
							public void onFail(String errorId) {
								if (!ErrorCode.showErrorMsgByCode(CreateClubActivity.this, errorId)) {
									ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_modify_all_fail);
								}
							}
						});
			}
		}
	}

	/**
	 * Same validation as editClub plus a required icon, which here can only come from a
	 * create-mode crop.
	 */
	private void createClub() {
		if (TextUtils.isEmpty(mNewClub.title)) {
			mEdtTitle.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_title_not_null);
		} else if (TextUtils.isEmpty(mNewClub.description)) {
			mEdtContent.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_brief_not_null);
		} else if (!StringUtils.isLeagleClubTitle(mNewClub.title)) {
			mEdtTitle.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_title_illegal);
		} else if (mNewClub.description.length() > 140) {
			mEdtContent.requestFocus();
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_brief_illegal);
		} else if (mNewClub.icon == null) {
			ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_icon_illegal);
		} else {
			ArrayList<String> tags = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				String tag = mEdtTagContents[i].getText().toString();
				if (!TextUtils.isEmpty(tag)) {
					tags.add(tag);
				}
			}
			mNewClub.tag = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				mNewClub.tag[i] = tags.get(i);
			}
			if (mNewClub.tag.length == 0) {
				ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_club_tag_at_least_one);
				mEdtTagContents[0].requestFocus();
			} else {
				// Creator, creation time from the device clock, and the creator relation are
				// filled in locally before the bean is sent.
				mNewClub.creator_id = AccountHelper.getAccountUUID(this);
				mNewClub.create_time = System.currentTimeMillis();
				// The relation is stored as the enum's ordinal, so it depends on the declaration
				// order of Relation.
				mNewClub.relation = ClubBean.Relation.CREATOR.ordinal();
				ClubTask.createClub(CreateClubActivity.this, mNewClub, new PgDlgReqHandler(this, null) {

					@Override
					public void onSuccess(String userfulData) {
						// 创建成功
						ViewUtils.showToast(CreateClubActivity.this, R.string.a_msg_create_club_success);
						CreateClubActivity.this.finish();
					}

					@Override
					public void onFail(String errorId) {
						// 创建失败
						if (!ErrorCode.showErrorMsgByCode(CreateClubActivity.this, errorId)) {
							ViewUtils.showToast(getContext(), R.string.a_msg_create_club_faile_unknown);
						}
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; the menu button submits according to mAction.
		switch (v.getId()) {
			case R.id.tv_menu_1:
				if (mAction == EXTRA_VALUE_CREATE_DOC) {
					createClub();
				} else if (mAction == EXTRA_VALUE_EDIT_DOC) {
					editClub();
				}
				break;
			case R.id.tv_add_tag:
				// Reveals the first hidden tag row. Example: with rows 0 to 2 visible, one tap
				// shows row 3, and the next shows row 4 and hides the button.
				for (int i = 0; i < 5; i++) {
					if (mLlTagRoots[i].getVisibility() == View.GONE) {
						mLlTagRoots[i].setVisibility(View.VISIBLE);
						mEdtTagContents[i].requestFocus();
						if (i == 4) {
							mTvAddTag.setVisibility(View.GONE);
						}
						break;
					}
				}
				break;
			// No break: the icon case falls into the background cases to share the chooser code,
			// and the id check below leaves the flag true for the icon.
			case R.id.iv_icon:
				mIsChooseClubIcon = true;
			case R.id.rl_club_background:
			case R.id.iv_club_background:
				if (v.getId() == R.id.rl_club_background || v.getId() == R.id.iv_club_background) {
					mIsChooseClubIcon = false;
				}
				// Opens the image chooser limited to one image; a failure to show it is only
				// logged.
				AlertDialog dialog = DialogUtils.createImgChooseDlg(this, null, this, null, 1);
				try {
					dialog.show();
				} catch (Exception e) {
					LogUtils.LOGE(TAG, e);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits lead to a confirmation dialog instead of leaving at once.
		if (mHasModified) {
			DialogUtils.showAbandonModifyDlg(this);
		} else {
			super.onBackPressed();
		}
	}
}
