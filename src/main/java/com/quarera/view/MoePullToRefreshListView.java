package com.quarera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The pull-to-refresh list with long clicks on its rows. Positions are those of the inner
 * ListView, so they count the refresh header row.
 */
public class MoePullToRefreshListView extends PullToRefreshListView {

    public MoePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }
}
