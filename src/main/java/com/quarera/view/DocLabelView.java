/*
 * Children are rebuilt from the adapter by refreshChips, both when an adapter is set and whenever
 * its observer fires. onMeasure and onLayout use the same wrap test on margin-inclusive widths, so
 * the rows that are measured are the rows that get laid out. A chip's position is its child index,
 * and refreshChips keeps child i bound to adapter item i. Children must carry MarginLayoutParams,
 * which the layout-params overrides at the end ensure.
 */
package com.quarera.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.lalala.R;
import com.quarera.lalala.adapter.DocLabelAdapter;
import com.quarera.lalala.data.DocTagBean;

import java.util.ArrayList;

/**
 * A flow layout of chips (doc tags or chapters) taken from a DocLabelAdapter: chips fill a row
 * and wrap to the next. It follows the adapter's notifyDataSetChanged; a tap on a chip gives its
 * position to the LabelItemClickListener (the "add" chip comes after the tags).
 */
public class DocLabelView extends ViewGroup {
    /**
     * The adapter being observed and drawn. It is either one passed in from outside or
     * mOwnAdapter.
     */
    private DocLabelAdapter mAdapter;
    /** The adapter of setContentAndNumList and setChapterNum, made on first use. */
    private DocLabelAdapter mOwnAdapter;
    private LabelItemClickListener mItemClickListener;

    /**
     * This is registered only on mAdapter. Both a change and an invalidation rebind every chip.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshChips();
        }

        @Override
        public void onInvalidated() {
            refreshChips();
        }
    };

    /**
     * One listener is shared by all chips. indexOfChild gives the adapter position because
     * refreshChips keeps the children in adapter order.
     */
    private final OnClickListener mChipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.itemClick(indexOfChild(v));
            }
        }
    };

    public DocLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDocLabelAdapter(DocLabelAdapter adapter) {
        // Unregistering the old adapter stops a replaced adapter from still rebuilding this view.
        // The chips are refreshed even when the same adapter is set again.
        if (adapter != mAdapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mObserver);
            }
        }
        refreshChips();
    }

    /**
     * Shows the given list (kept, not copied) through this view's own adapter; after changing the
     * list call notifyAdapter.
     */
    public void setContentAndNumList(ArrayList<DocTagBean> tags, boolean showAdd) {
        if (mOwnAdapter == null) {
            mOwnAdapter = new DocLabelAdapter(getContext());
        }
        // The view registers before setData, so any change notification that setData sends reaches
        // this view.
        setDocLabelAdapter(mOwnAdapter);
        mOwnAdapter.setData(tags, showAdd);
    }

    public void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Chips "第1话" … "第n话"; position i is chapter i + 1.
     */
    public void setChapterNum(int num) {
        ArrayList<DocTagBean> chapters = new ArrayList<>();
        // A num of 0 or less gives an empty list and clears every chip.
        for (int i = 1; i <= num; i++) {
            DocTagBean chapter = new DocTagBean();
            chapter.tag_name = getContext().getString(R.string.view_label_chapter, i);
            chapters.add(chapter);
        }
        setContentAndNumList(chapters, false);
    }

    public void setItemClickListener(LabelItemClickListener listener) {
        mItemClickListener = listener;
    }

    /** Rebinds the chips, reusing the children already there. */
    private void refreshChips() {
        // A null adapter counts as zero items, so all children are removed below.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View chip = mAdapter.getView(i, old, this);
            // When the adapter returns a new view instead of recycling the old one, the child at i
            // is replaced so the order still matches the positions.
            if (chip != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(chip, i);
            }
            // The listener is set on every pass because the chip may be a freshly made view.
            chip.setOnClickListener(mChipClickListener);
        }
        // Leftover children are trimmed. For example, 5 children and 3 items give removeViews(3,
        // 2).
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit every chip stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, usedWidth = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test keeps a chip wider than the row on its own row instead of
            // leaving an empty row. For example, with maxWidth 300 and chips of width 120, 120 and
            // 100, the third chip gives 340 > 300, so it wraps. The height adds the first row, and
            // usedWidth is 240.
            if (lineWidth > 0 && lineWidth + w > maxWidth) {
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // The last row has not been added inside the loop.
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // This is the same test as in onMeasure: x starts at the left padding and maxRight
            // excludes the right padding.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // The margins offset the child inside the slot that was counted for it.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Any other params are converted by generateLayoutParams, so the MarginLayoutParams casts in
     * measure and layout hold.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public interface LabelItemClickListener {
        /** position < the tag count: a tag; otherwise the add chip. */
        void itemClick(int position);
    }
}
