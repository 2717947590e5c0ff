package com.quarera.widget;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quarera.webview.WebViewActivity;

/**
 * A link inside a text that opens its address in the app's own web view, with the link's text as
 * its title. The text needs a LinkMovementMethod for taps to reach it.
 */
public class CustomUrlSpan extends ClickableSpan {
    private final Context mContext;
    private final String mText;
    private final String mUrl;

    public CustomUrlSpan(Context context, String text, String url) {
        mContext = context;
        mText = text;
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        WebViewActivity.startActivity(mContext, mUrl, mText, true, false);
    }
}
