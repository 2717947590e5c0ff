/*
 * Shows the class tab's news list, one row per news JSON object, with the item's title and its
 * create_time. The time is read with StringUtils.getServerTime and formatted with getUpdateTime.
 * setNews replaces the list as a whole and refreshes the rows, and a null list shows no rows. Each
 * row reuses convertView when the list offers one, otherwise it inflates class_news_item using the
 * fragment's activity.
 */
package com.quarera.lalala.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarera.lalala.R;
import com.quarera.utils.StringUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Rows of the class tab's news list: the title and the time of each news item of
 * CLASSROOM_NEWS_LIST ({"id","title","content","url","create_time"}).
 */
class NewsAdapter extends BaseAdapter {
    private final NewClassFragment mFragment;
    private ArrayList<JSONObject> mNews;

    NewsAdapter(NewClassFragment fragment, ArrayList<JSONObject> news) {
        mFragment = fragment;
        mNews = news;
    }

    void setNews(ArrayList<JSONObject> news) {
        mNews = news;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be set up before any news arrive.
        return mNews == null ? 0 : mNews.size();
    }

    @Override
    public Object getItem(int position) {
        return mNews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id because the items carry no id of their own here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mFragment.mActivity).inflate(R.layout.class_news_item, parent, false);
        }
        // The list asks only for positions below getCount, so mNews is non-null here. Missing
        // fields read as empty strings through optString.
        JSONObject news = mNews.get(position);
        ((TextView) convertView.findViewById(R.id.tv_class_news_title)).setText(news.optString("title"));
        ((TextView) convertView.findViewById(R.id.tv_class_news_time)).setText(
                StringUtils.getUpdateTime(StringUtils.getServerTime(news.optString("create_time"))));
        return convertView;
    }
}
