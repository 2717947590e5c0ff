package com.quarera.menu;

import android.content.Context;

import java.util.ArrayList;

/**
 * The rows of a PopupListMenu, in the order they were added.
 */
public class PopupMenuItems {
    private final ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();

    /** The context is the one the menu is built in; the list itself needs nothing from it. */
    public PopupMenuItems(Context context) {
    }

    public void addMenuItem(MenuItem item) {
        mItems.add(item);
    }

    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }
}
