/*
 * Feeds post rows from a database cursor into a list. newView inflates one of four row layouts,
 * picked by the style fixed at construction, sets the row background and attaches a DocViewHolder
 * as the view's tag. bindView reads that tag back, builds a DocBean from the cursor's current row,
 * gives it the club set through setClubBean and lets the holder fill the row. getItem builds the
 * same kind of bean for any position.
 */
package com.quarera.lalala.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.lalala.R;
import com.quarera.lalala.data.ClubBean;
import com.quarera.lalala.data.DocBean;

/**
 * DOC列表适配器
 */
public class DocListAdapter extends CursorAdapter {
    private final static String TAG = "DocListAdapter";

    public enum PostStyle {
        STYLE_GROUP_POST, STYLE_NEW_POST, STYLE_SEARCH_DOC, STYLE_OFFICAL_POST
    }

    private Context mContext;
    private PostStyle mStyle;
    private ClubBean mClubBean;

    /**
     * Passing false as autoRequery to CursorAdapter means the adapter does not requery the cursor
     * by itself when its content changes.
     */
    public DocListAdapter(Context context, Cursor c, PostStyle style) {
        super(context, c, false);
        mContext = context;
        mStyle = style;
    }

    public void setClubBean(String uuid) {
        mClubBean = ClubBean.readFromDB(mContext, uuid);
    }

    public void setClubBean(ClubBean clubBean) {
        mClubBean = clubBean;
    }

    @Override
    public Object getItem(int position) {
        // Moves the shared cursor, so it changes the position that later reads see; each call
        // builds a new DocBean rather than reusing one.
        mCursor.moveToPosition(position);
        return DocBean.readFromDB(mContext, mCursor, false);
    }

    @Override
    public void bindView(View convertView, Context context, final Cursor cusor) {
        DocViewHolder vh = (DocViewHolder) convertView.getTag();
        DocBean post = DocBean.readFromDB(mContext, cusor, false);
        // Every row gets the same club, the one from the last setClubBean call, or null if none
        // was made.
        post.club_bean = mClubBean;
        vh.loadData(context, post);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = null;
        if (mStyle == PostStyle.STYLE_GROUP_POST) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_club, parent, false);
        } else if (mStyle == PostStyle.STYLE_NEW_POST) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_post, parent, false);
        } else if (mStyle == PostStyle.STYLE_SEARCH_DOC) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_search, parent, false);
        } else if (mStyle == PostStyle.STYLE_OFFICAL_POST) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_offical, parent, false);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.main_title_cyan));
        }
        // Runs after the style chain: every style except the official one ends with the
        // bg_activity colour, while the official row keeps the cyan set above.
        if (mStyle != PostStyle.STYLE_OFFICAL_POST) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_activity));
        }
        // the holder attaches itself to the view as its tag
        new DocViewHolder(convertView, mStyle, false);
        return convertView;
    }

}
