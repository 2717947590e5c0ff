/*
 * Binds one post (a DocBean) to the views of one list row, with a layout that varies by
 * DocListAdapter.PostStyle and by whether the row is a class row. The constructor looks up the
 * views for that style once, attaches shared click listeners, and stores the holder as the row
 * view's tag. loadData is then called for each post shown: it resets and fills the views and tags
 * them with the post or creator id. The listeners read those tags back, so loadData must run
 * before any click is handled. Like and tag toggles call OtakuCommand; on success they update the
 * bean in memory, save the changed field through DbServerDataUtils and refresh the row.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarera.lalala.ClubPostListActivity;
import com.quarera.lalala.DocDetailActivity;
import com.quarera.lalala.FriendsMainActivity;
import com.quarera.lalala.ImagePreviewActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.data.DocBean;
import com.quarera.lalala.data.DocTagBean;
import com.quarera.lalala.otaku.ErrorCode;
import com.quarera.lalala.otaku.OtakuCommand;
import com.quarera.lalala.otaku.PgDlgReqHandler;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.DbServerDataUtils;
import com.quarera.utils.DialogUtils;
import com.quarera.utils.EnviromentUtils;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.view.DocLabelView;

/**
 * Holds the view references for one row and is stored as that row's tag, so a reused row keeps its
 * lookups and only needs loadData to show a new post.
 */
public class DocViewHolder {
    private static final String TAG = DocViewHolder.class.getSimpleName();
    /**
     * Background drawables for the source-name label on class rows. loadData picks one by passing
     * club_name and this array's length (5) to StringUtils.getHashOfString and using the result as
     * the index.
     */
    private int[] mTagId = new int[]{
            R.drawable.btn_class_from_orange,
            R.drawable.btn_class_from_blue,
            R.drawable.btn_class_from_green,
            R.drawable.btn_class_from_pink,
            R.drawable.btn_class_from_yellow};

    // club 圈页面最新帖子
    public ImageView ivClubAvatar;
    public TextView tvClubName;
    //  club 频道页面
    public View ivLevelColor;
    public TextView tvLevel;
    //  搜索关键词高亮
    private String mKeyWord;
    /**
     * Set by setKeyWord and never cleared, so once a keyword is given, every later loadData on
     * this holder tries highlighting.
     */
    private boolean mNeedHighLight;
    /**
     * Null in STYLE_SEARCH_DOC because the constructor skips the label lookup there, which is why
     * loadData checks it before binding tags.
     */
    public DocLabelView docLabel;
    public DocLabelAdapter docLabelAdapter;
    /**
     * Defaults to true; setNeedShowLabel(false) makes loadData skip tag binding, leaving the label
     * views as they were.
     */
    private boolean mNeedShowLabel = true;

    public View vDocSep;
    public ImageView ivCreatorAvatar;
    public TextView tvCreatorName;
    public View ivClubCreatorFlag;
    public View ivDocTopFlag;
    public TextView tvPostDate;
    public TextView tvPostTitle;
    public TextView tvPostBrief;
    public View llImagePack;

    public View rlSpecialTypePack;
    public ImageView ivSpecialTypeIcon;
    public TextView tvVoteBrief;

    public View rlIcon1;
    public View rlIcon2;
    public View rlIcon3;
    public View ivGifIcon1;
    public View ivGifIcon2;
    public View ivGifIcon3;
    public ImageView ivIcon1;
    public ImageView ivIcon2;
    public ImageView ivIcon3;
    public TextView tvIconNum;

    public ImageView ivPants;
    public View rlPants;

    public ImageView ivComment;
    public View rlComment;

    public TextView tvCommentNum;
    public TextView tvPantsNum;
    public View ivFlagRecommand;
    public TextView tvPostFromName;
    /**
     * Fixed at construction; it decides which views exist and which branches of loadData run.
     */
    private DocListAdapter.PostStyle mStyle;
    /**
     * When true, the bottom source-name label and hot flag are looked up, and loadData fills them
     * for each post.
     */
    private boolean mIsClass;
    public ImageView ivDocHot;
    /**
     * Only looked up in STYLE_NEW_POST, where loadData gives it a click listener that opens the
     * post's club.
     */
    private View rlTopPanner;

    /**
     * Only looked up for class rows in STYLE_OFFICAL_POST; it stays null otherwise, so code that
     * touches it either checks for null or runs only in that style.
     */
    public ImageView ivIconClassOffical;

    /**
     * Looks up views by id for the given style; ids missing from the inflated layout give null
     * fields, so later code guards those that some layouts lack.
     */
    public DocViewHolder(View convertView, DocListAdapter.PostStyle style, boolean isClass) {
        mStyle = style;
        mIsClass = isClass;
        // Only the new-post list shows a club header, so only that style looks up the club avatar,
        // name and clickable top panel.
        if (style == DocListAdapter.PostStyle.STYLE_NEW_POST) {//最新帖子里头需要
            rlTopPanner = convertView.findViewById(R.id.rl_post_top);
            ivClubAvatar = (ImageView) convertView.findViewById(R.id.iv_post_club);
            tvClubName = (TextView) convertView.findViewById(R.id.tv_club_name);
            ivLevelColor = convertView.findViewById(R.id.iv_level_bg);
            tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
        } else if (style == DocListAdapter.PostStyle.STYLE_GROUP_POST
                || style == DocListAdapter.PostStyle.STYLE_SEARCH_DOC) {
            ivLevelColor = convertView.findViewById(R.id.iv_level_bg);
            tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
        }
        // The search layout has no tag labels or separator, so the label fields and adapter stay
        // null for that style.
        if (style != DocListAdapter.PostStyle.STYLE_SEARCH_DOC) {
            vDocSep = convertView.findViewById(R.id.view_doc_sep);
            docLabel = (DocLabelView) convertView.findViewById(R.id.dv_doc_label_root);
            docLabelAdapter = new DocLabelAdapter(convertView.getContext());
        }
        ivCreatorAvatar = (ImageView) convertView.findViewById(R.id.iv_post_creator);
        // Some layouts have no creator avatar, so the listener is attached only if it was found.
        if (ivCreatorAvatar != null) {
            ivCreatorAvatar.setOnClickListener(mAvatarListener);
        }
        tvCreatorName = (TextView) convertView.findViewById(R.id.tv_post_creator_name);
        ivClubCreatorFlag = convertView.findViewById(R.id.iv_post_owner_flag);
        ivDocTopFlag = convertView.findViewById(R.id.iv_doc_top_flag);
        tvPostDate = (TextView) convertView.findViewById(R.id.tv_post_update_time);
        tvPostTitle = (TextView) convertView.findViewById(R.id.tv_post_title);
        tvPostBrief = (TextView) convertView.findViewById(R.id.tv_post_brief);
        llImagePack = convertView.findViewById(R.id.ll_image_3);

        rlSpecialTypePack = convertView.findViewById(R.id.rl_post_special_flag);
        ivSpecialTypeIcon = (ImageView) convertView.findViewById(R.id.iv_post_flag_icon);
        tvVoteBrief = (TextView) convertView.findViewById(R.id.tv_post_vote_brief);
        rlIcon1 = convertView.findViewById(R.id.rl_post_image_1);
        rlIcon2 = convertView.findViewById(R.id.rl_post_image_2);
        rlIcon3 = convertView.findViewById(R.id.rl_post_image_3);


        ivGifIcon1 = convertView.findViewById(R.id.iv_post_image_1_gif_flag);
        ivGifIcon2 = convertView.findViewById(R.id.iv_post_image_2_gif_flag);
        ivGifIcon3 = convertView.findViewById(R.id.iv_post_image_3_gif_flag);


        ivIcon1 = (ImageView) convertView.findViewById(R.id.iv_post_image_1);
        ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_post_image_2);
        ivIcon3 = (ImageView) convertView.findViewById(R.id.iv_post_image_3);
        // All three thumbnails share one listener, which works out the clicked image's index by
        // comparing the clicked view with these fields.
        ivIcon1.setOnClickListener(mIconListener);
        ivIcon2.setOnClickListener(mIconListener);
        ivIcon3.setOnClickListener(mIconListener);
        tvIconNum = (TextView) convertView.findViewById(R.id.tv_post_img_num);

        ivPants = (ImageView) convertView.findViewById(R.id.iv_pants);
        rlPants = convertView.findViewById(R.id.rl_doc_like_pack);

        ivComment = (ImageView) convertView.findViewById(R.id.iv_post_comment);
        rlComment = convertView.findViewById(R.id.rl_doc_comment_pack);

        tvCommentNum = (TextView) convertView.findViewById(R.id.tv_post_comment_num);
        tvPantsNum = (TextView) convertView.findViewById(R.id.tv_post_pants_num);
        ivFlagRecommand = convertView.findViewById(R.id.view_flag_recommend);

        // Class rows show the source club name at the bottom; tapping it opens that club's post
        // list.
        if (mIsClass) {
            tvPostFromName = (TextView) convertView.findViewById(R.id.tv_post_bottom_from_name);
            ivDocHot = (ImageView) convertView.findViewById(R.id.iv_class_doc_hot);
            tvPostFromName.setOnClickListener(mFromNameListener);
            tvPostFromName.setVisibility(View.VISIBLE);
            if (style == DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {
                ivIconClassOffical = (ImageView) convertView.findViewById(R.id.iv_class_post_img);
                ivIconClassOffical.setOnClickListener(mIconListener);
                // The cast requires the image's parent to be a LinearLayout. The height uses
                // integer division before the multiply, for example a width of 700 gives 700 / 16
                // = 43, then 43 * 9 = 387.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivIconClassOffical.getLayoutParams();
                layoutParams.width = BitmapUtils.WIDTH_DOC_ICON;
                layoutParams.height = BitmapUtils.WIDTH_DOC_ICON / 16 * 9;
                ivIconClassOffical.setLayoutParams(layoutParams);
            }
        } else {
            if (tvPostFromName != null) {
                tvPostFromName.setVisibility(View.GONE);
            }
        }
        // Stores this holder on the row view so the adapter can get it back when the row is
        // reused.
        convertView.setTag(this);
    }

    /**
     * Turning this off makes loadData skip the tag label block entirely.
     */
    public void setNeedShowLabel(boolean need) {
        mNeedShowLabel = need;
    }
    //  区别搜索关键词
    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
        mNeedHighLight = true;

    }
    //标签加1 或取消
    private void plusLabel(Context context, final DocBean post, final int position) {
        // The checks short-circuit in order: network first, then a null post, then login. A prompt
        // is shown by whichever check fails first, and nothing is sent.
        if (EnviromentUtils.checkNetworkAndShowError(context)
                && post != null &&
                DialogUtils.checkLoginAndShowDlg(context)) {
            // The caller has already checked position against the list size, so this index is
            // within the list when the click arrives.
            final DocTagBean tagBean = post.doc_tags.get(position);
            if(tagBean.plus_flag) {
                OtakuCommand.disLikeDocTag(context, post.uuid, tagBean.uuid, new PgDlgReqHandler(context, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        // The tag is removed and put back at the same index only if it still has
                        // pluses. For example, plus_num 1 drops to 0, the tag is not reinserted,
                        // and the list shrinks by one.
                        post.doc_tags.remove(position);
                        tagBean.plus_flag = false;
                        tagBean.plus_num--;
                        if(tagBean.plus_num > 0) {
                            post.doc_tags.add(position, tagBean);
                        }
                        // If that removal emptied the list, the separator above the labels is
                        // hidden to match.
                        if(post.doc_tags.size() > 0) {
                            vDocSep.setVisibility(View.VISIBLE);
                        } else {
                            vDocSep.setVisibility(View.GONE);
                        }
                        docLabelAdapter.notifyDataSetChanged();
                        // Saves the whole updated tag list, not just the changed tag, so the
                        // stored copy matches what the row shows.
                        DbServerDataUtils.saveDocValue(context, post.uuid,
                                "doc_tags", DocTagBean.toJsonString(post.doc_tags), false);
                    }

                    // On failure neither the bean nor the views are changed.
                    @Override
                    public void onFail(String errorId) {

                    }
                });
            } else {
                OtakuCommand.likeDocTag(context, post.uuid, tagBean.uuid, new PgDlgReqHandler(context, null) {
                    @Override
                    public void onSuccess(String userfulData) {
                        // Removing and re-adding at the same index keeps the order; the count goes
                        // up by one and the tag always stays.
                        post.doc_tags.remove(position);
                        tagBean.plus_flag = true;
                        tagBean.plus_num++;
                        post.doc_tags.add(position, tagBean);
                        docLabelAdapter.notifyDataSetChanged();
                        DbServerDataUtils.saveDocValue(context, post.uuid,
                                "doc_tags", DocTagBean.toJsonString(post.doc_tags), false);
                    }

                    @Override
                    public void onFail(String errorId) {

                    }
                });
            }
        }
    }

    /**
     * Rebinds every view this style uses from post. Each view is set on every path, or reset
     * first, because a reused row still shows the previous post's state.
     */
    public void loadData(final Context context, final DocBean post) {
        // Clears the club-creator mark first; the checks below set it again only when the creator
        // matches.
        if (ivClubCreatorFlag != null) {
            ivClubCreatorFlag.setVisibility(View.GONE);
            tvCreatorName.setSelected(false);
        }
        // Club header: uses the club's title and icon, falls back to the default club icon without
        // an icon, and shows an empty name with the default avatar without a club bean.
        if (mStyle == DocListAdapter.PostStyle.STYLE_NEW_POST) {// 最新帖子列表
            if (post.club_bean != null) {
                tvClubName.setText(post.club_bean.title);
                if(post.club_bean.icon !=  null) {
                    post.club_bean.icon.loadClubThumb(ivClubAvatar);
                } else {
                    ivClubAvatar.setImageResource(R.drawable.ic_default_club_m);
                }
            } else {
                tvClubName.setText("");
                ivClubAvatar.setImageResource(R.drawable.ic_default_avatar_m);
            }
            // A new listener is made on each bind so it captures this post's club_id.
            rlTopPanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ClubPostListActivity.class);
                    intent.putExtra("uuid", post.club_id);
                    context.startActivity(intent);
                }
            });
        }
        // Tags are bound only when the view exists, showing is enabled and the post has a tag
        // list; a null list leaves the label view untouched.
        if (docLabel != null && mNeedShowLabel && post.doc_tags != null) {
            docLabel.setDocLabelAdapter(docLabelAdapter);
            docLabelAdapter.setData(post.doc_tags, false);
            docLabel.setItemClickListener(new DocLabelView.LabelItemClickListener() {
                @Override
                public void itemClick(int position) {
                    // plusLabel can remove a tag, so a click position is checked against the
                    // current size before use.
                    if (position < post.doc_tags.size()) {
                        plusLabel(context, post, position);
                    }

                }
            });
            if (post.doc_tags.size() > 0) {
                docLabel.setVisibility(View.VISIBLE);
                vDocSep.setVisibility(View.VISIBLE);
            } else {
                docLabel.setVisibility(View.GONE);
                vDocSep.setVisibility(View.GONE);
            }
        }
        // The level badge is filled for group and new-post rows; the colour is used for both the
        // badge background and the level text.
        if (mStyle == DocListAdapter.PostStyle.STYLE_GROUP_POST || mStyle == DocListAdapter.PostStyle.STYLE_NEW_POST) {
            ivLevelColor.setBackgroundColor(post.create_user_level_color);
            tvLevel.setText("" + post.create_user_level);
            tvLevel.setTextColor(post.create_user_level_color);
        }
        // Official channel rows show the post title in the creator-name slot and hide the separate
        // title view.
        if (mStyle == DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {//图圈频道 作者就是标题
            if (mNeedHighLight) {
                Spanned span = StringUtils.highLightKeyWord(context, post.title, mKeyWord);
                // If highlighting gives an empty result, the plain text is shown instead.
                if (TextUtils.isEmpty(span)) {
                    tvCreatorName.setText(post.title);
                } else {
                    tvCreatorName.setText(span);
                }
            } else {
                tvCreatorName.setText(post.title);
            }
            tvPostTitle.setVisibility(View.GONE);
        } else { //其他是作者和标题
            if (mNeedHighLight) {
                Spanned span = StringUtils.highLightKeyWord(context, post.creator_nick_name, mKeyWord);
                if (TextUtils.isEmpty(span)) {
                    tvCreatorName.setText(post.creator_nick_name);
                } else {
                    tvCreatorName.setText(span);
                }
            } else {
                tvCreatorName.setText(post.creator_nick_name);
            }
            if(post.creator_icon != null) {
                post.creator_icon.loadAvatarThumb(ivCreatorAvatar);
            } else {
                ivCreatorAvatar.setImageResource(R.drawable.ic_default_avatar_m);
            }
            ivCreatorAvatar.setTag(R.id.id_creator_uuid, post.creator_id);
            // Two sources can say who created the club. When club_create_user is set, its check
            // runs second and its result wins.
            if(post.club_bean != null && ivClubCreatorFlag != null) {
                if(TextUtils.equals(post.creator_id, post.club_bean.creator_id)) {
                    ivClubCreatorFlag.setVisibility(View.VISIBLE);
                    tvCreatorName.setSelected(true);
                } else {
                    ivClubCreatorFlag.setVisibility(View.GONE);
                    tvCreatorName.setSelected(false);
                }
            }
            if(post.club_create_user != null && ivClubCreatorFlag != null) {
                if(TextUtils.equals(post.creator_id, post.club_create_user)) {
                    ivClubCreatorFlag.setVisibility(View.VISIBLE);
                    tvCreatorName.setSelected(true);
                } else {
                    ivClubCreatorFlag.setVisibility(View.GONE);
                    tvCreatorName.setSelected(false);
                }
            }
            // The title view is hidden for an empty or null title and shown otherwise.
            if (TextUtils.isEmpty(post.title)) {
                tvPostTitle.setVisibility(View.GONE);
            } else {
                tvPostTitle.setVisibility(View.VISIBLE);
                tvPostTitle.setText(post.title);
            }
            if (ivFlagRecommand != null) {
                ivFlagRecommand.setVisibility(post.recommend ? View.VISIBLE : View.GONE);
            }
        }

        // Counts go through StringUtils.getNumberInLengthLimit with a limit of 3, and the like
        // icon is selected when the post has already been liked.
        tvCommentNum.setText(StringUtils.getNumberInLengthLimit(post.comment_num, 3));
        tvPantsNum.setText(StringUtils.getNumberInLengthLimit(post.gift_num, 3));
        ivPants.setSelected(post.hasNiced());
        // Only group and official rows get comment and like click handling; the post is stored as
        // the plain tag so those listeners can read it back.
        if (mStyle == DocListAdapter.PostStyle.STYLE_GROUP_POST || mStyle == DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {//官方和普通频道可以点赞和评论
            rlComment.setTag(post);
            rlComment.setOnClickListener(mCommentListener);
            rlPants.setTag(post);
            rlPants.setOnClickListener(mLikeListener);
        }
        // The date comes from create_time through StringUtils.getUpdateTime.
        tvPostDate.setText(StringUtils.getUpdateTime(post.create_time));
        if (mNeedHighLight) {
            Spanned span = StringUtils.highLightKeyWord(context, post.content, mKeyWord);
            if (TextUtils.isEmpty(span)) {
                tvPostBrief.setText(post.content);
            } else {
                tvPostBrief.setText(span);
            }
        } else {
            tvPostBrief.setText(post.content);
        }
        // The pin flag is set only for non-class rows; class rows leave it as is.
        if (ivDocTopFlag != null && !mIsClass) {//图圈的频道不处理，最新列表和 搜索结果的让显示出来
            if (post.isTopDoc()) {
                ivDocTopFlag.setVisibility(View.VISIBLE);
            } else {
                ivDocTopFlag.setVisibility(View.GONE);
            }
        }
        // Video posts show the player icon with no vote text, and vote posts show the vote icon
        // with the vote count. Normal posts hide the special-type pack.
        if (DocBean.DOC_TYPE.NORMAL == post.getDocType()) {
            rlSpecialTypePack.setVisibility(View.GONE);
        } else if(DocBean.DOC_TYPE.VEDIO == post.getDocType()) {
            rlSpecialTypePack.setVisibility(View.VISIBLE);
            ivSpecialTypeIcon.setImageResource(R.drawable.ic_club_post_player);
            tvVoteBrief.setVisibility(View.GONE);
        } else if(DocBean.DOC_TYPE.VOTE == post.getDocType()) {
            rlSpecialTypePack.setVisibility(View.VISIBLE);
            ivSpecialTypeIcon.setImageResource(R.drawable.ic_vote);
            tvVoteBrief.setText(context.getString(R.string.a_label_doc_vote_nums, post.vote_num));
            tvVoteBrief.setVisibility(View.VISIBLE);
        }
        // Clears old bitmaps and tags each thumbnail with the post before any are filled, so a
        // reused row never shows the previous post's images.
        ivIcon1.setImageBitmap(null);
        ivIcon2.setImageBitmap(null);
        ivIcon3.setImageBitmap(null);
        ivIcon1.setTag(R.id.id_filebean, post);
        ivIcon2.setTag(R.id.id_filebean, post);
        ivIcon3.setTag(R.id.id_filebean, post);
        rlIcon1.setVisibility(View.INVISIBLE);
        rlIcon2.setVisibility(View.INVISIBLE);
        // When a special-type flag shows, the third image slot is GONE so the flag takes its
        // place; otherwise it is INVISIBLE so the layout keeps its width.
        if (rlSpecialTypePack.getVisibility() == View.VISIBLE) {
            rlIcon3.setVisibility(View.GONE);
        } else {
            rlIcon3.setVisibility(View.INVISIBLE);
        }
        tvIconNum.setVisibility(View.GONE);
        if (ivIconClassOffical != null) {
            ivIconClassOffical.setVisibility(View.GONE);
        }
        // Class rows show the source club name, tagged with the post for mFromNameListener.
        if (mIsClass) {
            tvPostFromName.setText(post.club_name);
            tvPostFromName.setTag(R.id.id_filebean, post);
            // The hot flag shows only when the recommend status is exactly "Y", so null or any
            // other value hides it.
            if (!"Y".equals(post.getData_recommend_status())) {
                ivDocHot.setVisibility(View.GONE);
            } else {
                ivDocHot.setVisibility(View.VISIBLE);
            }
            // The label colour comes from the club name's hash into mTagId, except on official
            // rows, whose background is left unchanged.
            if (mStyle != DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {
                tvPostFromName.setBackgroundResource(mTagId[
                        StringUtils.getHashOfString(post.club_name, mTagId.length)]);
            }
        }
        // With images, the pack is shown; otherwise it stays visible only to hold the special-type
        // flag.
        if (post.icon != null && post.icon.size() > 0) {
            llImagePack.setVisibility(View.VISIBLE);
            // Official class rows with no special flag show only the first image, large, in place
            // of the three-slot strip.
            if (mIsClass && rlSpecialTypePack.getVisibility() != View.VISIBLE
                    && mStyle == DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {
                ivIconClassOffical.setVisibility(View.VISIBLE);
                ivIconClassOffical.setTag(R.id.id_filebean, post);
                rlIcon1.setVisibility(View.GONE);
                rlIcon2.setVisibility(View.GONE);
                rlIcon3.setVisibility(View.GONE);
                post.icon.get(0).loadClassDocThumb(ivIconClassOffical);
                // The count label appears once there are more images than the single large one.
                if (post.icon.size() > 1) {
                    tvIconNum.setVisibility(View.VISIBLE);
                    tvIconNum.setText(context.getString(R.string.a_label_post_icon_num, post.icon.size()));
                } else {
                    tvIconNum.setVisibility(View.GONE);
                }
            } else {
                // Fills up to three slots in order, marking each one that holds a GIF.
                rlIcon1.setVisibility(View.VISIBLE);
                if (post.icon.get(0).isGif()) {
                    ivGifIcon1.setVisibility(View.VISIBLE);
                } else {
                    ivGifIcon1.setVisibility(View.GONE);
                }
                post.icon.get(0).loadDocThumb(ivIcon1);
                if (post.icon.size() > 1) {
                    rlIcon2.setVisibility(View.VISIBLE);
                    if (post.icon.get(1).isGif()) {
                        ivGifIcon2.setVisibility(View.VISIBLE);
                    } else {
                        ivGifIcon2.setVisibility(View.GONE);
                    }
                    post.icon.get(1).loadDocThumb(ivIcon2);
                }
                // 有特殊类型标志时第三张图的位置让给标志
                if (rlSpecialTypePack.getVisibility() != View.VISIBLE && post.icon.size() > 2) {
                    rlIcon3.setVisibility(View.VISIBLE);
                    if (post.icon.get(2).isGif()) {
                        ivGifIcon3.setVisibility(View.VISIBLE);
                    } else {
                        ivGifIcon3.setVisibility(View.GONE);
                    }
                    post.icon.get(2).loadDocThumb(ivIcon3);
                }
                // The count shows when images exceed the visible slots. For example, 4 images with
                // no flag fill 3 slots and the label shows 4; 3 images with a flag fill 2 slots
                // and the label shows 3.
                if (post.icon.size() > 3
                        || (rlSpecialTypePack.getVisibility() == View.VISIBLE && post.icon.size() > 2)) {
                    tvIconNum.setVisibility(View.VISIBLE);
                    tvIconNum.setText(context.getString(R.string.a_label_post_icon_num, post.icon.size()));
                }
            }
        } else {
            // A post with no images but a video or vote flag keeps the pack visible so the flag is
            // still shown.
            if (rlSpecialTypePack.getVisibility() == View.VISIBLE) {
                llImagePack.setVisibility(View.VISIBLE);
            } else {
                llImagePack.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the post that loadData put under id_filebean and opens that club's post list.
     */
    private View.OnClickListener mFromNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            DocBean docBean = (DocBean) v.getTag(R.id.id_filebean);
            Intent intent = new Intent(context, ClubPostListActivity.class);
            intent.putExtra("uuid", docBean.club_id);
            context.startActivity(intent);
        }
    };

    /**
     * Reads the creator id that loadData set; an empty or null id does nothing.
     */
    private View.OnClickListener mAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String creatorUuid = (String) v.getTag(R.id.id_creator_uuid);
            if (!TextUtils.isEmpty(creatorUuid)) {
                IntentUtils.go2NormalActivityWithUUID(v.getContext(), FriendsMainActivity.class, creatorUuid);
            }
        }
    };
    /**
     * Finds the tapped image's index by comparing views, then opens the preview on the post's full
     * image list starting at that index. The large official image counts as index 0.
     */
    private View.OnClickListener mIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            if (v.equals(ivIcon1)) {
                index = 0;
            } else if (v.equals(ivIcon2)) {
                index = 1;
            } else if (v.equals(ivIcon3)) {
                index = 2;
            } else if (v.equals(ivIconClassOffical)) {
                index = 0;
            }
            Context context = v.getContext();
            DocBean docBean = (DocBean) v.getTag(R.id.id_filebean);

            Intent intent = new Intent(context, ImagePreviewActivity.class);
            intent.putExtra("filebean", docBean.icon);
            intent.putExtra("first_image_index", index);
            context.startActivity(intent);
        }
    };

    /**
     * Toggles the like on the post stored as the view's plain tag. On success the status and gift
     * count in memory change by one, both are saved, and the icon, count and a toast are updated
     * on this holder's views.
     */
    private View.OnClickListener mLikeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            // Set in loadData only for group and official rows, so only those rows pass the null
            // check.
            final DocBean mDocBean = (DocBean)v.getTag();
            if (EnviromentUtils.checkNetworkAndShowError(context)
                    && mDocBean != null) {
                if (DialogUtils.checkLoginAndShowDlg(v.getContext())) {
                    if (mDocBean.hasNiced()) {
                        OtakuCommand.disLikeDoc(context, mDocBean.uuid, mDocBean.club_id,
                                1, new PgDlgReqHandler(context, null) {
                            @Override
                            public void onSuccess(String userfulData) {
                                mDocBean.nice_status = "N";
                                mDocBean.gift_num--;
                                // The status and count are saved as two separate fields under the
                                // doc's uuid.
                                DbServerDataUtils.saveDocValue(context, mDocBean.uuid,
                                        "nice_status", mDocBean.nice_status, false);
                                DbServerDataUtils.saveDocValue(context, mDocBean.uuid,
                                        "gift_num", mDocBean.gift_num, true);
                                ivPants.setSelected(false);
                                tvPantsNum.setText(StringUtils.getNumberInLengthLimit(mDocBean.gift_num, 3));
                                ViewUtils.showSuperToast(context, R.string.a_msg_minus_one, R.drawable.ic_like_normal
                                        , R.drawable.bg_rect_white_border_cyan_pressed);
                            }
                            @Override
                            public void onFail(String errorId) {
                                // ErrorCode.showErrorMsgByCode handles known codes; when it
                                // returns false, a generic unlike-failed toast is shown instead.
                                if (!ErrorCode.showErrorMsgByCode(context, errorId)) {
                                    ViewUtils.showToast(context, R.string.a_msg_dislike_fail);
                                }
                            }
                        });
                    } else {
                        OtakuCommand.likeDoc(context, mDocBean.uuid, mDocBean.club_id,
                                1, new PgDlgReqHandler(context, null) {
                            @Override
                            public void onSuccess(String userfulData) {
                                mDocBean.nice_status = "Y";
                                mDocBean.gift_num++;
                                DbServerDataUtils.saveDocValue(context, mDocBean.uuid,
                                        "nice_status", mDocBean.nice_status, false);
                                DbServerDataUtils.saveDocValue(context, mDocBean.uuid,
                                        "gift_num", mDocBean.gift_num, true);
                                ivPants.setSelected(true);
                                tvPantsNum.setText(StringUtils.getNumberInLengthLimit(mDocBean.gift_num, 3));
                                ViewUtils.showSuperToast(context, R.string.a_msg_plus_one, R.drawable.ic_like_pressed,
                                        R.drawable.bg_rect_white_border_cyan_pressed);

                            }
                            @Override
                            public void onFail(String errorId) {
                                if (!ErrorCode.showErrorMsgByCode(context, errorId)) {
                                    // This error code gets its own message; any other code not
                                    // handled above gets the generic send-failed toast.
                                    if ("ERR_DOMAIN_CLUB_DOC_NICE_EMPTY_NICE".equals(errorId)) {
                                        ViewUtils.showToast(context, R.string.a_msg_send_gift_no_jiecao);
                                    } else {
                                        ViewUtils.showToast(context, R.string.a_msg_send_gift_fail);

                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Opens the post's detail screen by uuid, along with two boolean extras for that screen.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            DocBean bean = (DocBean)v.getTag();
            Intent intent = new Intent(context, DocDetailActivity.class);
            intent.putExtra("uuid", bean.uuid);
            intent.putExtra("not_show_group_pack", false);
            intent.putExtra("inmput_dfonfceemt", true);
            context.startActivity(intent);
        }
    };
}
