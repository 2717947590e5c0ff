package com.quarera.lalala;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 通知详情: shows a system notice, its title (extra "key_title") and text (extra "key_content"),
 * as MessageLocalBean.go2MessageContent and the class tab's news list send them.
 */
public class NewsDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_news_detail);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_message_system_doc);

        ((TextView) findViewById(R.id.tv_news_title)).setText(getIntent().getStringExtra("key_title"));
        ((TextView) findViewById(R.id.tv_news_content)).setText(getIntent().getStringExtra("key_content"));
    }
}
