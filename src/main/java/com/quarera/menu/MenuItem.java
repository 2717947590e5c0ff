package com.quarera.menu;

/**
 * One row of a PopupListMenu: the id the click listener receives, its text and the count shown
 * beside it (0 shows none).
 */
public class MenuItem {
    private final int mItemId;
    private String mItemText;
    private int mShowNum;

    public MenuItem(int id, String text) {
        mItemId = id;
        mItemText = text;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getItemText() {
        return mItemText;
    }

    public void setmItemText(String text) {
        mItemText = text;
    }

    public int getShowNum() {
        return mShowNum;
    }

    public void setShowNum(int num) {
        mShowNum = num;
    }
}
