package com.cyvevik.app.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.cyvevik.app.tomo.R;

/**
 * A horizontally scrolling row of an adapter's views, spaced by preview_hlv_divider_width. A tap on
 * an item reports its position and the adapter's item id; the parent passed on is null. As in an
 * AdapterView, a data change is shown at the next layout, and a scroll asked for before the row
 * is laid out is made once it is.
 */
public class HorizontalListViewEx extends HorizontalScrollView {
    private final LinearLayout mRow;
    private final int mDividerWidth;
    private final int mItemWidth;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private boolean mDataChanged = false;
    private int mPendingScrollX = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mDividerWidth = (int) getResources().getDimension(R.dimen.preview_hlv_divider_width);
        mItemWidth = (int) getResources().getDimension(R.dimen.preview_hlv_item_width);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        prvFillRow();
        scrollTo(0);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The position of the last item at least partly inside the visible width, or -1 when there are
     * none. Items are placed by their layout widths, so this holds before the row is laid out too;
     * before this view is laid out every item counts as visible.
     */
    public int getLastVisiblePosition() {
        int count = mRow.getChildCount();
        if (count == 0) {
            return -1;
        }
        if (getWidth() == 0) {
            return count - 1;
        }
        int right = getScrollX() + getWidth();
        int last = 0;
        int x = 0;
        for (int i = 0; i < count; i++) {
            View child = mRow.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            x += lp.leftMargin;
            if (x < right) {
                last = i;
            }
            x += (lp.width >= 0 ? lp.width : child.getWidth()) + lp.rightMargin;
        }
        return last;
    }

    public void scrollTo(int x) {
        if (isLayoutRequested()) {
            mPendingScrollX = x;
        }
        scrollTo(x, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            prvFillRow();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPendingScrollX >= 0) {
            scrollTo(mPendingScrollX, 0);
            mPendingScrollX = -1;
        }
    }

    private void prvFillRow() {
        mDataChanged = false;
        mRow.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, mRow);
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
                    }
                }
            });
            // Items inflated without a parent carry no size: they take preview_hlv_item_width.
            ViewGroup.LayoutParams given = child.getLayoutParams();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    given != null ? given.width : mItemWidth, given != null ? given.height : mItemWidth);
            if (i > 0) {
                lp.leftMargin = mDividerWidth;
            }
            mRow.addView(child, lp);
        }
    }
}
