package com.quarera.lalala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.lalala.data.DocTagBean;

import java.util.ArrayList;

/**
 * The tag chips of a DocLabelView: one per tag (name, count, selected when the user has plussed
 * it), and with showAddItem a trailing "add" chip at position tags.size().
 */
public class DocLabelAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DocTagBean> mTags;
    private boolean mShowAddItem;

    public DocLabelAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list itself, so the caller changes it and calls notifyDataSetChanged.
     */
    public void setData(ArrayList<DocTagBean> tags, boolean showAddItem) {
        mTags = tags;
        mShowAddItem = showAddItem;
        notifyDataSetChanged();
    }

    private int getTagCount() {
        return mTags == null ? 0 : mTags.size();
    }

    @Override
    public int getCount() {
        return getTagCount() + (mShowAddItem ? 1 : 0);
    }

    /** null for the add chip. */
    @Override
    public Object getItem(int position) {
        return position < getTagCount() ? mTags.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_doc_label, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_doc_label_name);
        TextView num = (TextView) convertView.findViewById(R.id.tv_doc_label_num);
        if (position < getTagCount()) {
            DocTagBean tag = mTags.get(position);
            name.setText(tag.tag_name);
            num.setText(String.valueOf(tag.plus_num));
            num.setVisibility(tag.plus_num > 0 ? View.VISIBLE : View.GONE);
            convertView.setSelected(tag.plus_flag);
        } else {
            name.setText(R.string.view_label_doc_label_add);
            num.setVisibility(View.GONE);
            convertView.setSelected(false);
        }
        return convertView;
    }
}
