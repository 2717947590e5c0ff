package com.quarera.lalala.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.data.PersonBean;

/**
 * The "passport" card of the me tab: the user's avatar, name and level in the level's colour.
 * Its views are inflated into the given panel.
 */
public class PassportViewHolder {
    private ImageView mIvAvatar;
    private TextView mTvName;
    private View mViewLevelColor;
    private TextView mTvLevel;

    public PassportViewHolder(Activity activity, View panel) {
        View card = LayoutInflater.from(activity).inflate(R.layout.class_passport, (ViewGroup) panel, true);
        mIvAvatar = (ImageView) card.findViewById(R.id.iv_passport_avatar);
        mTvName = (TextView) card.findViewById(R.id.tv_passport_name);
        mViewLevelColor = card.findViewById(R.id.view_passport_level_color);
        mTvLevel = (TextView) card.findViewById(R.id.tv_passport_level);
    }

    /**
     * A null person leaves the card as it is.
     */
    public void setPersonBean(PersonBean person) {
        if (person == null) {
            return;
        }
        if (person.icon != null) {
            person.icon.loadAvatar(mIvAvatar);
        } else {
            mIvAvatar.setImageResource(R.drawable.ic_default_avatar_m);
        }
        mTvName.setText(person.name);
        mViewLevelColor.setBackgroundColor(person.level_color);
        mTvLevel.setText("" + person.level);
        mTvLevel.setTextColor(person.level_color);
    }
}
