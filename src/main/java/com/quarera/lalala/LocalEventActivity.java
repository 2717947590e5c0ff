/*
 * Loads one locally stored event by the id extra and fills the layout's image and text views from
 * it, finishing early when nothing is found.
 */
package com.quarera.lalala;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.EventTag;
import com.quarera.log.LogUtils;
import com.quarera.utils.StringUtils;

/**
 * Shows an event that has no page of its own: the row of the local events table whose uuid comes
 * in EXTRA_EVENT_ID, with its icon, title, time, tags and description.
 */
public class LocalEventActivity extends BaseActivity {

    public static final String EXTRA_EVENT_ID = "event_id";
    private static final String TAG = "LocalEventActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_local_event);
        initNormalActionBar();
        EventBean bean = EventBean.readFromDB(this, getIntent().getStringExtra(EXTRA_EVENT_ID));
        if (bean == null) {
            LogUtils.LOGE(TAG, "no local event " + getIntent().getStringExtra(EXTRA_EVENT_ID));
            finish();
            return;
        }
        // The action-bar title shows the event's type name; the check skips it when no title view
        // exists.
        if (mTvTitle != null) {
            mTvTitle.setText(bean.type_name);
        }
        // Without an icon the thumbnail view keeps whatever the layout gives it.
        if (bean.icon != null) {
            bean.icon.loadEvent((ImageView) findViewById(R.id.iv_event_thumb));
        }
        ((TextView) findViewById(R.id.tv_event_title)).setText(bean.title);
        ((TextView) findViewById(R.id.tv_event_time)).setText(StringUtils.getEventDuration(bean.start, bean.end));
        ((TextView) findViewById(R.id.tv_event_brief)).setText(bean.brief);
        // Tags are joined with "、", skipping null entries and empty names; for tags "A", null, "",
        // "B" the text is "A、B", and a null tag list leaves it empty.
        StringBuilder tags = new StringBuilder();
        if (bean.tags != null) {
            for (EventTag tag : bean.tags) {
                if (tag != null && !TextUtils.isEmpty(tag.name)) {
                    // The separator is added only once the builder already holds a name, so none
                    // leads the text.
                    tags.append(tags.length() > 0 ? "、" : "").append(tag.name);
                }
            }
        }
        ((TextView) findViewById(R.id.tv_event_tags)).setText(tags);
    }
}
