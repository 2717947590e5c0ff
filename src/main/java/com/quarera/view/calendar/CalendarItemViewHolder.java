/*
 * Holds one grid cell's views and its display state, and paints them only when invalidateItemView
 * runs. The CurrDayState and SelectState pair picks the text colour and background, and the event
 * flag shows or hides the oval. The setters only record values, so callers set the date, the event
 * flag and both states, then invalidate.
 */
package com.quarera.view.calendar;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quarera.lalala.R;

public class CalendarItemViewHolder {

    public TextView mTextView;
    public View mOvalView;

    private CurrDayState mCurrState;
    private SelectState mSelectState;

    private String mDate;
    private boolean mEvent;

    /**
     * Returns without drawing until both states and a non-empty date are set, so a partly set
     * holder keeps its previous look.
     */
    public void invalidateItemView() {
        if (mCurrState == null || mSelectState == null || TextUtils.isEmpty(mDate)) {
            return;
        }

        mTextView.setText(mDate);
        if (mCurrState == CurrDayState.Currday) {
            switch (mSelectState) {
                case Select:
                    mTextView.setTextColor(Color.WHITE);
                    mTextView.setBackgroundResource(R.drawable.bg_cal_circle_curr_selected);
                    break;
                case UnSelect:
                    mTextView.setTextColor(mTextView.getResources().getColor(R.color.main_title_cyan));
                    // Resource 0 clears a background left by an earlier Select state on a recycled
                    // view.
                    mTextView.setBackgroundResource(0);
                    break;
                case CannotSelect:
                    mTextView.setTextColor(mTextView.getResources().getColor(R.color.cal_item_txt_gray));
                    mTextView.setBackgroundResource(0);
                    break;
            }
        } else {
            switch (mSelectState) {
                case Select:
                    mTextView.setTextColor(mTextView.getResources().getColor(R.color.main_title_cyan));
                    mTextView.setBackgroundResource(R.drawable.bg_cal_circle_selected);
                    break;
                case UnSelect:
                    mTextView.setTextColor(Color.BLACK);
                    mTextView.setBackgroundResource(0);
                    break;
                case CannotSelect:
                    mTextView.setTextColor(mTextView.getResources().getColor(R.color.cal_item_txt_gray));
                    mTextView.setBackgroundResource(0);
                    break;
            }
        }


        if (mEvent) {
            mOvalView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the oval's layout space, so the cell's layout does
            // not change.
            mOvalView.setVisibility(View.INVISIBLE);
        }
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public boolean getEvent() {
        return mEvent;
    }

    public void setEvent(boolean event) {
        mEvent = event;
    }

    /**
     * Updates only the dot and leaves the text and background untouched, so an event change needs
     * no full invalidateItemView.
     */
    public void setEventAndInvalidate(boolean event) {
        setEvent(event);
        if (mEvent) {
            mOvalView.setVisibility(View.VISIBLE);
        } else {
            mOvalView.setVisibility(View.INVISIBLE);
        }
    }

    public CurrDayState getCurrState() {
        return mCurrState;
    }

    public void setCurrState(CurrDayState currState) {
        mCurrState = currState;
    }

    public SelectState getSelectState() {
        return mSelectState;
    }

    public void setSelectState(SelectState selectState) {
        mSelectState = selectState;
    }

    public void setState(CurrDayState currState, SelectState selectState) {
        setCurrState(currState);
        setSelectState(selectState);
    }

    /**
     * 是否为当天
     * Currday 是
     * NoCurrday 不是
     */
    public enum CurrDayState {
        Currday, NoCurrday
    }

    /**
     * 是否选中
     * Select 已选中
     * UnSelect 未选中
     * CannotSelect 不能选择
     */
    public enum SelectState {
        Select, UnSelect, CannotSelect
    }
}
