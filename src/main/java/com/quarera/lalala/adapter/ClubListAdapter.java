package com.quarera.lalala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarera.lalala.R;
import com.quarera.lalala.adapter.SimpleClubViewHolder.SimpleClubStyle;
import com.quarera.lalala.data.ClubBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 社团列表适配器: the clubs of two lists in one, list 1 first (top, created or searched clubs),
 * then list 2 (hot or followed clubs). Each row is a SimpleClubViewHolder in the given style.
 */
public class ClubListAdapter extends BaseAdapter {
    private Context mContext;
    private SimpleClubStyle mStyle;
    private ArrayList<ClubBean> mClub1 = new ArrayList<ClubBean>();
    private ArrayList<ClubBean> mClub2 = new ArrayList<ClubBean>();
    private String mKeyWord;
    /** Doc counts of the clubs as last seen, by club uuid: rows show how many docs are new. */
    private HashMap<String, Integer> mLocalDocNums;

    public ClubListAdapter(Context context, SimpleClubStyle style) {
        mContext = context;
        mStyle = style;
    }

    /**
     * The list is kept as given (getClub1 hands it back); null empties it.
     */
    public void setClub1(ArrayList<ClubBean> clubs) {
        mClub1 = clubs == null ? new ArrayList<ClubBean>() : clubs;
        notifyDataSetChanged();
    }

    public ArrayList<ClubBean> getClub1() {
        return mClub1;
    }

    public void setClub2(ArrayList<ClubBean> clubs) {
        mClub2 = clubs == null ? new ArrayList<ClubBean>() : clubs;
        notifyDataSetChanged();
    }

    public ArrayList<ClubBean> getClub2() {
        return mClub2;
    }

    public int getClub2Count() {
        return mClub2.size();
    }

    public void setData(ArrayList<ClubBean> club1, ArrayList<ClubBean> club2) {
        mClub1 = club1 == null ? new ArrayList<ClubBean>() : club1;
        mClub2 = club2 == null ? new ArrayList<ClubBean>() : club2;
        notifyDataSetChanged();
    }

    /**
     * Highlights the key word in the club titles.
     */
    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
        notifyDataSetChanged();
    }

    /**
     * The map is kept, so counts put into it later show on the next refresh.
     */
    public void setLocalDocNums(HashMap<String, Integer> localDocNums) {
        mLocalDocNums = localDocNums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mClub1.size() + mClub2.size();
    }

    @Override
    public ClubBean getItem(int position) {
        return position < mClub1.size() ? mClub1.get(position) : mClub2.get(position - mClub1.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleClubViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_club, parent, false);
            holder = new SimpleClubViewHolder(convertView, mStyle);
        } else {
            holder = (SimpleClubViewHolder) convertView.getTag();
        }
        if (mKeyWord != null) {
            holder.setKeyWord(mKeyWord);
        }
        ClubBean club = getItem(position);
        Integer localDocNum = mLocalDocNums == null ? null : mLocalDocNums.get(club.uuid);
        holder.loadData(mContext, club, localDocNum == null ? -1 : localDocNum);
        return convertView;
    }
}
