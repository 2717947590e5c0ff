package com.quarera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A club tag chip. setTag(String) shows the tag's text (and keeps it as the view's tag).
 */
public class TagTextView extends TextView {

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTag(String tag) {
        super.setTag(tag);
        setText(tag);
    }
}
