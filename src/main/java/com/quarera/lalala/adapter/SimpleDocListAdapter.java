/*
 * Backs a list view with DocBean rows, using one row layout per adapter, chosen by the PostStyle
 * given at construction. setData swaps or clears the list and refreshes the view. getView builds a
 * DocViewHolder the first time a row view is inflated, then on every call hands that holder the
 * current keyword and the row's DocBean to fill in.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarera.lalala.R;
import com.quarera.lalala.data.DocBean;

import java.util.ArrayList;

public class SimpleDocListAdapter extends BaseAdapter {
    private static final String TAG = "SimpleDocListAdapter";

    /**
     * Starts empty so getCount works before any setData call; it may later be replaced by the
     * caller's own list.
     */
    private ArrayList<DocBean> mData = new ArrayList<DocBean>();
    private Context mContext;
    private DocListAdapter.PostStyle mStyle;
    private String mKeyWord;

    public SimpleDocListAdapter(Context mContext, DocListAdapter.PostStyle style) {
        this.mContext = mContext;
        mStyle = style;
    }

    /**
     * Takes effect only as rows are next bound in getView; it does not trigger a refresh by
     * itself.
     */
    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
    }

    public void setData(ArrayList<DocBean> data) {
        // A null argument empties the current list instead of storing null, so getCount and
        // getItem never see a null list.
        if(data == null) {
            mData.clear();
        } else {
            // Keeps the caller's list object, so later changes to it show up here once the view is
            // notified.
            mData = data;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DocBean> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if(mStyle == DocListAdapter.PostStyle.STYLE_GROUP_POST) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_club, parent, false);
            } else if(mStyle == DocListAdapter.PostStyle.STYLE_NEW_POST) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_post, parent, false);
            } else if(mStyle == DocListAdapter.PostStyle.STYLE_SEARCH_DOC) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_search, parent, false);
            } else if(mStyle == DocListAdapter.PostStyle.STYLE_OFFICAL_POST) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_offical, parent, false);
            }
            // the holder attaches itself to the view as its tag
            new DocViewHolder(convertView, mStyle, false);
        }

        // A recycled view already carries the holder attached when it was first inflated.
        DocViewHolder vh = (DocViewHolder) convertView.getTag();
        vh.setKeyWord(mKeyWord);

        DocBean post = mData.get(position);
        vh.loadData(parent.getContext(), post);

        return convertView;
    }
}
