/*
 * Wraps the adapter given to the grid so that footer views appear as full rows after the items.
 * SHGridView keeps the footer list and the wrapping FooterViewGridAdapter. The wrapper reports the
 * items, then invisible filler cells to the end of the last row, then one row of cells per footer.
 * Each footer goes into the first cell of its row, inside a FullWidthLayout that measures it
 * across the whole grid, and invisible placeholders fill the rest of that row. Changes in the
 * wrapped adapter are forwarded through the wrapper's own observable, and adding or removing a
 * footer notifies the same observers.
 */
package com.nortaria.android.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with footer views, the twin of SHListView. Each footer fills a whole row below the
 * items; the last row of items is padded with empty cells first.
 */
public class SHGridView extends GridView {

    /**
     * Footers in display order. The list survives setAdapter calls, so footers added before an
     * adapter is set appear once one is set.
     */
    private final ArrayList<View> mFooterViews = new ArrayList<View>();
    private FooterViewGridAdapter mFooterAdapter;

    public SHGridView(Context context) {
        super(context);
    }

    public SHGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SHGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterView(View v) {
        mFooterViews.add(v);
        // Without an adapter there is nothing to notify; the count is worked out when an adapter
        // is set.
        if (mFooterAdapter != null) {
            mFooterAdapter.notifyDataSetChanged();
        }
    }

    public boolean removeFooterView(View v) {
        boolean removed = mFooterViews.remove(v);
        if (removed && mFooterAdapter != null) {
            mFooterAdapter.notifyDataSetChanged();
        }
        return removed;
    }

    public int getFooterViewCount() {
        return mFooterViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops listening to its adapter, so it no longer forwards that adapter's
        // changes.
        if (mFooterAdapter != null) {
            mFooterAdapter.release();
            mFooterAdapter = null;
        }
        if (adapter != null) {
            mFooterAdapter = new FooterViewGridAdapter(adapter);
        }
        // A null adapter is passed on as null, which leaves the grid empty.
        super.setAdapter(mFooterAdapter);
    }

    /**
     * Public, so that callers can follow the scroll position of the grid.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    private int getColumnCount() {
        int columns = getNumColumns();
        // getNumColumns can report a non-positive value before the grid has worked out its
        // columns. At least 1 is used, so the divisions in the adapter never divide by zero.
        return columns > 0 ? columns : 1;
    }

    /**
     * Measures its content with the full inner width of the grid, so a footer placed in the first
     * cell of its row spans the row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = SHGridView.this.getMeasuredWidth() - SHGridView.this.getPaddingLeft() - SHGridView.this.getPaddingRight();
            // Before the grid is measured this width is 0, and the spec passed in is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The item adapter followed by the filler cells and the footer rows.
     */
    private class FooterViewGridAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;
        /**
         * The wrapper keeps its own observers, and all three observer methods below use them.
         * Notifications from the wrapped adapter, through mForwarder, and from footer changes
         * therefore reach the grid the same way.
         */
        private final DataSetObservable mObservable = new DataSetObservable();
        private final DataSetObserver mForwarder = new DataSetObserver() {
            @Override
            public void onChanged() {
                mObservable.notifyChanged();
            }

            @Override
            public void onInvalidated() {
                mObservable.notifyInvalidated();
            }
        };

        FooterViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mForwarder);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mForwarder);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /**
         * Items plus filler cells, a multiple of the column count.
         */
        private int getPaddedItemCount() {
            int columns = getColumnCount();
            int count = mAdapter.getCount();
            // Rounds up to whole rows: 7 items in 3 columns give (7 + 2) / 3 * 3 = 9, so positions
            // 7 and 8 are fillers.
            return ((count + columns - 1) / columns) * columns;
        }

        @Override
        public int getCount() {
            // Each footer takes a full row, so 7 items, 3 columns and 2 footers give 9 + 6 = 15
            // cells.
            return getPaddedItemCount() + mFooterViews.size() * getColumnCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Fillers and footer cells are never enabled, so any footer makes this false.
            return mFooterViews.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions at or past the item count are fillers or footer cells.
            return position < mAdapter.getCount() && mAdapter.isEnabled(position);
        }

        @Override
        public Object getItem(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // Fillers and footer cells need no type of their own, because getItemViewType marks
            // them as ignored.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Filler and footer cells are never recycled.
            return position < mAdapter.getCount() ? mAdapter.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemCount = mAdapter.getCount();
            if (position < itemCount) {
                return mAdapter.getView(position, convertView, parent);
            }
            int padded = getPaddedItemCount();
            if (position < padded) {
                View filler = new View(parent.getContext());
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            int columns = getColumnCount();
            // In the example above, positions 9 to 11 belong to footer 0 and 12 to 14 to footer 1.
            // Only positions 9 and 12 return the footers themselves.
            View footer = mFooterViews.get((position - padded) / columns);
            if ((position - padded) % columns == 0) {
                ViewGroup oldParent = (ViewGroup) footer.getParent();
                // A view can have only one parent. A footer already wrapped is returned in its
                // existing container, and one held by another parent is detached first.
                if (oldParent instanceof FullWidthLayout) {
                    return oldParent;
                }
                if (oldParent != null) {
                    oldParent.removeView(footer);
                }
                FullWidthLayout container = new FullWidthLayout(parent.getContext());
                container.addView(footer);
                return container;
            }
            // The other cells of the footer row stay empty but as high as the footer.
            View placeholder = new View(parent.getContext());
            placeholder.setVisibility(View.INVISIBLE);
            // footer.getHeight() is 0 until the footer has been laid out.
            placeholder.setMinimumHeight(footer.getHeight());
            return placeholder;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }

        @Override
        public void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }
}
