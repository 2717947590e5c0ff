/*
 * Holds a PopupMenuItems list and one lazily built PopupWindow whose ListView reads the items
 * through MenuAdapter. The window is created on the first showMenu and reused after that. Every
 * change to the items or their counts, and every show, calls notifyDataSetChanged so the rows
 * redraw. The window height is computed from a row-height dimension to fit up to maxRows rows, and
 * the x offset lines up the popup's right edge with the anchor's.
 */
package com.quarera.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarera.utils.R;

/**
 * A popup list of menu items under an anchor view (an action-bar icon), right-aligned with it.
 * A tap on a row closes the menu and reports the row's id; a row may show a count badge.
 */
public class PopupListMenu {
    /** Rows shown without scrolling when showMenu(View) does not say. */
    private static final int DEFAULT_SHOW_ROWS = 5;

    private final Context mContext;
    /**
     * Null until set; the adapter's getItem, getItemId and getView and the row click read it
     * unchecked, but the list only asks for rows counted by getCount, which is 0 while this is
     * null.
     */
    private PopupMenuItems mItems;
    private MenuItemClickListener mListener;
    /**
     * Built by createPopup on the first showMenu together with mListView, so both are null before
     * that.
     */
    private PopupWindow mPopup;
    private ListView mListView;
    private final MenuAdapter mAdapter = new MenuAdapter();

    public interface MenuItemClickListener {
        void OnMenuItemClick(int itemId);
    }

    public PopupListMenu(Context context) {
        mContext = context;
    }

    public PopupListMenu(Context context, PopupMenuItems items) {
        this(context);
        setPoppuMenuItems(items);
    }

    public void setPoppuMenuItems(PopupMenuItems items) {
        mItems = items;
        // Before the popup is built no list is attached to the adapter, so this call then has no
        // visible effect.
        mAdapter.notifyDataSetChanged();
    }

    public PopupMenuItems getCurrentMenuItems() {
        return mItems;
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        mListener = listener;
    }

    /** Sets the count badge of the row with that id (0 hides it). */
    public void setMenuItemShowNum(int itemId, int num) {
        // Checks every row, so duplicate ids all get the count; an unknown id changes nothing but
        // still triggers a refresh.
        for (int i = 0; mItems != null && i < mItems.size(); i++) {
            if (mItems.getItem(i).getItemId() == itemId) {
                mItems.getItem(i).setShowNum(num);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void showMenu(View anchor) {
        showMenu(anchor, DEFAULT_SHOW_ROWS);
    }

    /** Shows the menu under the anchor; beyond maxRows rows the list scrolls. */
    public void showMenu(View anchor, int maxRows) {
        // An unset or empty list shows nothing, and no popup gets built.
        if (mItems == null || mItems.size() == 0) {
            return;
        }
        if (mPopup == null) {
            createPopup();
        }
        mAdapter.notifyDataSetChanged();
        int rowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.menu_popup_row_height);
        // Clamped to at least 1 and at most the item count: 8 items with maxRows 5 give 5 rows and
        // a scrolling list, 3 items give 3, and maxRows 0 gives 1.
        int rows = Math.min(mItems.size(), Math.max(1, maxRows));
        int divider = mListView.getDividerHeight();
        // For example, 5 rows of 48 px, 1 px dividers and 8 px padding top and bottom give 5*48 +
        // 4*1 + 16 = 260 px.
        mPopup.setHeight(rows * rowHeight + (rows - 1) * divider
                + mListView.getPaddingTop() + mListView.getPaddingBottom());
        // The popup's width is fixed by the menu_popup_width dimension, so a 40 px anchor and a
        // 200 px popup give an x offset of -160, aligning their right edges.
        mPopup.showAsDropDown(anchor, anchor.getWidth() - mPopup.getWidth(), 0);
    }

    /** From the MENU key: opens the menu, or closes it when it is open. */
    public void showMenuByMenuKey(View anchor, int maxRows) {
        // Toggles the menu: a second MENU key press closes an open menu instead of reopening it.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        } else {
            showMenu(anchor, maxRows);
        }
    }

    private void createPopup() {
        View root = LayoutInflater.from(mContext).inflate(R.layout.menu_popup_list, null);
        mListView = (ListView) root.findViewById(R.id.list_menu_popup);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before the listener runs, so the menu is already gone when the listener
                // acts; the position indexes mItems directly because the list has no header rows.
                mPopup.dismiss();
                if (mListener != null) {
                    mListener.OnMenuItemClick(mItems.getItem(position).getItemId());
                }
            }
        });
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.menu_popup_width);
        // The last argument makes the popup focusable, so it takes key events while shown.
        mPopup = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setOutsideTouchable(true);
        // Setting a background drawable is what lets outside touches and Back dismiss a
        // PopupWindow on older platforms; color 0 keeps it transparent.
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.getItem(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the text and the badge's visibility and text must be
            // set again on every bind, or a row keeps the previous row's badge.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item_popup_list, parent, false);
            }
            MenuItem item = mItems.getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_menu_item_text)).setText(item.getItemText());
            TextView num = (TextView) convertView.findViewById(R.id.tv_menu_item_num);
            num.setVisibility(item.getShowNum() > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 are capped in the text: 150 shows as 99+ and 42 as 42.
            num.setText(item.getShowNum() > 99 ? "99+" : String.valueOf(item.getShowNum()));
            return convertView;
        }
    }
}
