package com.quarera.lalala.fragment;

import com.quarera.lalala.otaku.BasicRequsestCallback;
import com.quarera.lalala.otaku.OtakuBasic;
import com.quarera.lalala.otaku.OtakuQuery;
import com.quarera.log.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the first page of the class tab's news (CLASSROOM_NEWS_LIST); the list reaches the
 * views through the fragment's handler. The fragment's loading flag is set until the reply is in.
 */
class ClassInitRunnable implements Runnable {
    private static final String TAG = "ClassInitRunnable";
    private final NewClassFragment mFragment;

    ClassInitRunnable(NewClassFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        mFragment.loading = true;
        OtakuQuery.requestClassNews(mFragment.mActivity, 0, OtakuBasic.LENGTH, new BasicRequsestCallback() {
            @Override
            public void onSuccess(String userfulData) {
                mFragment.handler.obtainMessage(ClassFragmentHandler.MSG_NEWS, readNews(userfulData)).sendToTarget();
            }

            @Override
            public void onFail(String errorId) {
                LogUtils.LOGE(TAG, "news list failed: " + errorId);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mFragment.loading = false;
            }
        });
    }

    /**
     * The reply's array as its objects; empty for a reply that is not an array.
     */
    static ArrayList<JSONObject> readNews(String data) {
        ArrayList<JSONObject> news = new ArrayList<JSONObject>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    news.add(item);
                }
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, e);
        }
        return news;
    }
}
