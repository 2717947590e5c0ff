/*
 * Binds a club row's views to a ClubBean. The constructor looks up the views once, finding more of
 * them for every style except MY_CLUB, and stores itself as the row's tag. loadData then sets the
 * title, highlighted by the keyword from setKeyWord when one is set, plus the icon and its border.
 * It next applies either the style-specific layout or the MY_CLUB background. Finally, it shows a
 * badge of new documents when a local count is given.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.quarera.lalala.R;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.utils.BitmapUtils;
import com.quarera.utils.StringUtils;
import com.quarera.view.TagTextView;

/**
 * 社团缩略视图的viewholder，实现了社团小头像、社团名称、发答数目、社团LOGO等元素的显示。
 *
 */
public class SimpleClubViewHolder {
	private static final String TAG = "SimpleClubViewHolder";
	/**
	 * MY_CLUB is the only style without tags or banner views; the other four are handled alike,
	 * except that SEARCH_RESULT never uses the banner.
	 */
	public enum SimpleClubStyle{SQUARE_CLUB,MY_CLUB,SEARCH_RESULT,NORMAL,FRIEDN_CLUB};

	private SimpleClubStyle mClubStyle;//默认显示为最普通的小头像、社团名、标签。如果需要其他显示方式，请在初始化的时候修改本变量。

	public TextView mTvGroupTitle;
	public TextView mTvSecondBrief;
	public TextView mTvNewDocNum;
	public RoundedImageView mIvIcon; 
	public View mIvOfficeFlag;
	public TagTextView mTags[] = new TagTextView[5];
	public View mRoot;

	public View mRlofficalRoot;

	public ImageView mIvOfficalBG;

	public TextView mTvOfficalName;

	public TextView mTvMemberNum;

	private boolean mNeedHighLight;
	private String mKeyWord;
	private String mUuid[] = new String[]{
			"79ffbbaa-5630-45ea-b2c9-0390ab8c99cd",
			"92fbd0b7-a3d1-4bac-9427-3c04b97c1b22"
	};

	/**
	 * @param convertView : 当前显示的界面
	 * @param style：显示的样式（我的社团？搜索结果？）
	 */
	public SimpleClubViewHolder(View convertView,SimpleClubStyle style) {
		mClubStyle = style;
		mIvIcon = (RoundedImageView) convertView.findViewById(R.id.iv_group_image);
		mIvOfficeFlag = convertView.findViewById(R.id.iv_group_office_flag);
		mTvGroupTitle = (TextView) convertView.findViewById(R.id.tv_group_name);
		mTvSecondBrief = (TextView) convertView.findViewById(R.id.tv_group_update_time);
		mRoot = convertView.findViewById(R.id.rl_group_head_pack);
		mTvNewDocNum = (TextView) convertView.findViewById(R.id.tv_group_new_doc_num);
		// For MY_CLUB these fields stay null; loadData's MY_CLUB branch does not touch them.
		if(mClubStyle == SimpleClubStyle.SQUARE_CLUB || mClubStyle == SimpleClubStyle.SEARCH_RESULT
				|| mClubStyle == SimpleClubStyle.NORMAL || mClubStyle == SimpleClubStyle.FRIEDN_CLUB){
			mTags[0] = (TagTextView)convertView.findViewById(R.id.iv_group_tag1);
			mTags[1] = (TagTextView)convertView.findViewById(R.id.iv_group_tag2);
			mTags[2] = (TagTextView)convertView.findViewById(R.id.iv_group_tag3);
			mTags[3] = (TagTextView)convertView.findViewById(R.id.iv_group_tag4);
			mTags[4] = (TagTextView)convertView.findViewById(R.id.iv_group_tag5);

			mRlofficalRoot = convertView.findViewById(R.id.rl_club_offical);

			mIvOfficalBG = (ImageView) convertView.findViewById(R.id.iv_club_bg);

			mTvOfficalName = (TextView) convertView.findViewById(R.id.tv_club_offical_name);
			mTvMemberNum = (TextView) convertView.findViewById(R.id.tv_club_member_num);
		}

		// Stored as the tag so an adapter can get the holder back from a recycled row.
		convertView.setTag(this);
	}


	/**
	 * Once set, highlighting stays on for every later loadData on this holder.
	 */
	public void setKeyWord(String keyWord) {
		mKeyWord = keyWord;
		mNeedHighLight = true;
	}

	/**
	 * 加载数据到构造函数生成的视图中显示。
	 * @param context
	 * @param mGroupData
	 */
	public void loadData(Context context, ClubBean mGroupData){
		// Passing -1 keeps the new-document badge hidden.
		loadData(context, mGroupData, -1);
	}

	public void loadData(Context context, ClubBean mGroupData, int localDocNum){
		if(context == null || mGroupData == null){
			return;
		}
		if(mNeedHighLight){
			Spanned title = StringUtils.highLightKeyWord(context, mGroupData.title, mKeyWord);
			// If highlighting gives an empty result, the plain title is shown instead.
			if(TextUtils.isEmpty(title)){
				mTvGroupTitle.setText(mGroupData.title);
			}else{
				mTvGroupTitle.setText(title);
			}
		}else{
			mTvGroupTitle.setText(mGroupData.title);
		}
		if(mGroupData.icon != null) {
			mGroupData.icon.loadClubThumb(mIvIcon);
		} else {
			mIvIcon.setImageResource(R.drawable.ic_default_club_m);
		}
		// Official clubs get an orange border and the office flag; others get a gray border and no
		// flag.
		if(mGroupData.isOfficalClub()){
			mIvIcon.setBorderColor(context.getResources().getColor(R.color.orange_owner));
			mIvIcon.setBorderWidth(context.getResources().getDimensionPixelSize(R.dimen.border_v_small));
			mIvOfficeFlag.setVisibility(View.VISIBLE);
		}else{
			mIvIcon.setBorderColor(context.getResources().getColor(R.color.gray_secondary));
			mIvIcon.setBorderWidth(context.getResources().getDimensionPixelSize(R.dimen.size_border));
			mIvOfficeFlag.setVisibility(View.GONE);
		}
		if(mClubStyle == SimpleClubStyle.SQUARE_CLUB || mClubStyle == SimpleClubStyle.SEARCH_RESULT
				|| mClubStyle == SimpleClubStyle.NORMAL || mClubStyle == SimpleClubStyle.FRIEDN_CLUB){
			boolean offical = false;

			// A non-null list_bg switches the row to the banner layout, except in search results.
			if(mClubStyle != SimpleClubStyle.SEARCH_RESULT){
				if(mGroupData.list_bg != null){
					offical = true;
				}
			}

			if(offical){
				mRlofficalRoot.setVisibility(View.VISIBLE);
				mRoot.setVisibility(View.GONE);
				RelativeLayout.LayoutParams mIvLP = (RelativeLayout.LayoutParams) mIvOfficalBG.getLayoutParams();
				mIvLP.width = BitmapUtils.WIDTH_LIST_CLUB_BACKGROUND;
				mIvLP.height = BitmapUtils.HEIGHT_LIST_CLUB_BACKGROUND;
				mIvOfficalBG.setLayoutParams(mIvLP);
				mGroupData.list_bg.loadListClubBackground(mIvOfficalBG);
				mTvOfficalName.setText(mGroupData.title);
				mTvMemberNum.setText(""+mGroupData.follower_num);
			} else {
				if (mRlofficalRoot != null) {
					mRlofficalRoot.setVisibility(View.GONE);
				}
				mRoot.setVisibility(View.VISIBLE);
				// Shows one TagTextView per club tag, up to five; further tags are not shown, and
				// unused slots are hidden.
				for(int i= 0;i<5;i++){
					if(mGroupData.tag != null){
						if(i>= mGroupData.tag.length){
							mTags[i].setVisibility(View.GONE);
						}else{
							mTags[i].setVisibility(View.VISIBLE);
							mTags[i].setTag(mGroupData.tag[i]);
						}
					}else{
						mTags[i].setVisibility(View.GONE);
					}
				}
				mTvSecondBrief.setText(context.getString(R.string.a_label_club_follower_doc_num,
							          mGroupData.follower_num,mGroupData.doc_num));
			}
		} else if(mClubStyle == SimpleClubStyle.MY_CLUB){
			// Rows for clubs that the current account created get the cyan border background.
			if(mGroupData.creator_id.equals(AccountHelper.getAccountUUID(context))){
				mRoot.setBackgroundResource(R.drawable.bg_rect_white_border_cyan_clickable);
			}else{
				mRoot.setBackgroundResource(R.drawable.bg_rect_white_border_clickable);
			}
			mTvSecondBrief.setText(StringUtils.getUpdateTime(mGroupData.last_doc_time));
		}
		if(mTvNewDocNum != null){
			// The badge shows the increase over the locally known count: doc_num 12 with
			// localDocNum 9 shows 3. Equal or smaller counts, or a negative localDocNum, hide it.
			if(localDocNum >= 0 && mGroupData.doc_num > localDocNum){
				mTvNewDocNum.setVisibility(View.VISIBLE);
				mTvNewDocNum.setText(""+(mGroupData.doc_num - localDocNum));
			}else{
				mTvNewDocNum.setVisibility(View.GONE);
			}
		}
	}
}
