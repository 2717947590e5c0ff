/*
 * Holds the views of one message row and fills them from a MessageLocalBean. The constructor looks
 * up seven child views and stores itself as the row's tag, so an adapter can fetch it again when
 * the view is recycled. loadData first runs a per-type chain, then three blocks that apply to
 * every type and overwrite what the chain set, so the final image, title and content come from
 * those later blocks. A null bean leaves the row untouched.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.data.MessageLocalBean;
import com.quarera.utils.StringUtils;

/**
 * 消息列表ViewHolder
 */
public class MessageViewHolder {
    /** 图标头像 */
    public ImageView ivAvatar;
    /** 图标 */
    public ImageView ivIcon;
    /** 标题 */
    public TextView tvTitle;
    /** 内容 */
    public TextView tvContent;
    /** 日期 */
    public TextView tvDate;
    /** 通知数量 */
    public TextView tvNewNum;
    /** 日程内容 */
    public TextView tvScheduleContent;

    public MessageViewHolder(View convertView) {
        ivAvatar = (ImageView) convertView.findViewById(R.id.iv_creator);
        ivIcon = (ImageView) convertView.findViewById(R.id.iv_image);
        tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        tvContent = (TextView) convertView.findViewById(R.id.tv_content);
        tvDate = (TextView) convertView.findViewById(R.id.tv_date);
        tvNewNum = (TextView) convertView.findViewById(R.id.tv_news_num);
        tvScheduleContent = (TextView) convertView.findViewById(R.id.tv_schedule_content);

        // Setting the tag here lets a caller get this holder back from a recycled view instead of
        // repeating the findViewById lookups.
        convertView.setTag(this);
    }

    public void loadData(Context context, MessageLocalBean bean) {
        if (bean != null) {
            if (bean.type == MessageLocalBean.MessageType.COMMENT) {
                //评论消息
                ivIcon.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);
                if (bean.icon != null) {
                    bean.icon.loadMessage(ivAvatar);
                }
                tvContent.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(bean.name);
                tvContent.setText(bean.msg_content);
            } else if (bean.type == MessageLocalBean.MessageType.SCHEDULE) {
                //日程消息
            } else if (bean.type == MessageLocalBean.MessageType.DOC) {
                //doc最新消息
                ivIcon.setVisibility(View.VISIBLE);
                ivAvatar.setVisibility(View.GONE);
                if (bean.icon != null) {
                    bean.icon.loadMessage(ivIcon);
                }
                tvContent.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(bean.name);
                tvContent.setText(R.string.a_label_message_doc_new_comment);
            } else if (bean.type == MessageLocalBean.MessageType.SYSTEM) {
                //系统消息
                ivIcon.setVisibility(View.VISIBLE);
                ivAvatar.setVisibility(View.GONE);
                ivIcon.setImageResource(R.drawable.ic_message_system);
                tvContent.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(R.string.a_label_message_system_doc);
                tvContent.setText(bean.msg_content);
            }

            // Decides the final image for every type: comments show the avatar and all other types
            // show the plain icon. For SYSTEM, this replaces the ic_message_system drawable
            // whenever bean.icon is present.
            if (bean.type == MessageLocalBean.MessageType.COMMENT) {
                ivIcon.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.VISIBLE);
                if (bean.icon != null) {
                    bean.icon.loadMessage(ivAvatar);
                }
            } else {
                ivIcon.setVisibility(View.VISIBLE);
                ivAvatar.setVisibility(View.GONE);
                if (bean.icon != null) {
                    bean.icon.loadMessage(ivIcon);
                }
            }

            // Schedule rows hide title and content and show one highlighted line instead. Every
            // other type gets name as title and msg_content as content, which for DOC replaces the
            // new-comment label set above.
            if (bean.type == MessageLocalBean.MessageType.SCHEDULE) {
                tvContent.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
                tvScheduleContent.setVisibility(View.VISIBLE);

                //标识日程
                SpannableString ss = new SpannableString("News! " + bean.name);
                ForegroundColorSpan newSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.main_red));
                // Colours characters 0 to 4, the word "News!" without its trailing space; with an
                // exclusive-exclusive span, text inserted at either edge is not coloured.
                ss.setSpan(newSpan, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvScheduleContent.setText(ss);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvScheduleContent.setVisibility(View.GONE);

                tvTitle.setText(bean.name);
                tvContent.setText(bean.msg_content);
            }

            //更新日期统一显示
            tvDate.setText(StringUtils.getUpdateTime(bean.date));

            //更新新消息标识
            if (bean.new_num > 0) {
                tvNewNum.setVisibility(View.VISIBLE);
                tvNewNum.setText(bean.new_num + "");
            } else {
                tvNewNum.setVisibility(View.GONE);
            }
        }
    }


}
