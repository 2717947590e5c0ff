package com.quarera.lalala.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.quarera.lalala.NewsDetailActivity;
import com.quarera.webview.WebViewActivity;

import org.json.JSONObject;

/**
 * Opens a tapped news item of the class tab: its page when it has a url, else its text in
 * NewsDetailActivity.
 */
class NewsItemClickListener implements AdapterView.OnItemClickListener {
    private final NewClassFragment mFragment;

    NewsItemClickListener(NewClassFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The banner header has no item.
        Object item = parent.getItemAtPosition(position);
        Context context = mFragment.mActivity;
        if (!(item instanceof JSONObject) || context == null) {
            return;
        }
        JSONObject news = (JSONObject) item;
        String url = news.optString("url");
        if (!TextUtils.isEmpty(url)) {
            WebViewActivity.startActivity(context, url);
        } else {
            Intent intent = new Intent(context, NewsDetailActivity.class);
            intent.putExtra("key_title", news.optString("title"));
            intent.putExtra("key_content", news.optString("content"));
            context.startActivity(intent);
        }
    }
}
