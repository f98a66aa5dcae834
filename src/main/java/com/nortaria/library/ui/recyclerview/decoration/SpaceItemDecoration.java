/*
 * Splits each row's horizontal space so that every cell gives up the same total width to margins
 * and gaps. Each cell's column comes from the grid layout params when present, otherwise from its
 * position. The first row is taken from the GridLayoutManager span lookup when that manager is
 * used, otherwise from the position. getItemOffsets reads only the constructor values and the two
 * flags, which should be set before the list lays out.
 */
package com.nortaria.library.ui.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Spacing around the cells of a list or grid. The outer edges get the left and right margins,
 * neighbouring cells are separated by the cell spacing, and every cell of a row keeps the same
 * width. Rows after the first get the cell spacing on top while top offsets apply; the first row
 * gets the top margin only when asked to.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mColumnCnt;
    private final int mLeft;
    private final int mTop;
    private final int mRight;
    private final int mSpacing;

    private boolean mApplyTopOffset = true;
    private boolean mApplyFirstTopOffset = false;

    /**
     * One column with the same space on every side.
     */
    public SpaceItemDecoration(int space) {
        this(1, space, space, space, space);
    }

    /**
     * The same space at the edges and between cells.
     */
    public SpaceItemDecoration(int space, int columnCnt) {
        this(columnCnt, space, space, space, space);
    }

    /**
     * @param columnCnt number of columns of the layout manager (values below 1 count as 1)
     * @param left      margin of the first column towards the left edge, in pixels
     * @param top       top margin of the first row, in pixels
     * @param right     margin of the last column towards the right edge, in pixels
     * @param spacing   gap between neighbouring cells, in pixels
     */
    public SpaceItemDecoration(int columnCnt, int left, int top, int right, int spacing) {
        // The floor of 1 keeps the share division and the modulo in getColumnIndex from dividing
        // by zero.
        mColumnCnt = Math.max(1, columnCnt);
        mLeft = left;
        mTop = top;
        mRight = right;
        mSpacing = spacing;
    }

    /**
     * Whether rows after the first are separated by the cell spacing. On by default.
     */
    public void applyTopOffset(boolean apply) {
        mApplyTopOffset = apply;
    }

    /**
     * Whether the first row gets the top margin. Off by default.
     */
    public void applyFirstTopOffset(boolean apply) {
        mApplyFirstTopOffset = apply;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed may report a negative position; it then falls into column 0 and is
        // never treated as the first row.
        int position = parent.getChildAdapterPosition(view);
        int column = getColumnIndex(view, position);
        boolean firstRow = isFirstRow(parent, position);

        // Each cell takes the same share of the horizontal space so that all columns are equally wide.
        float share = (mLeft + mRight + (mColumnCnt - 1) * mSpacing) / (float) mColumnCnt;
        float left = mLeft + column * (mSpacing - share);
        outRect.left = Math.round(left);
        // Rounding both sides can shift a cell's width by one pixel from the exact share.
        outRect.right = Math.round(share - left);

        if (firstRow) {
            outRect.top = mApplyFirstTopOffset ? mTop : 0;
        } else {
            outRect.top = mApplyTopOffset ? mSpacing : 0;
        }
        // The bottom is always 0, so the vertical gaps come only from the top of the next row.
        outRect.bottom = 0;
    }

    private int getColumnIndex(View view, int position) {
        if (mColumnCnt == 1) {
            return 0;
        }
        // The grid layout managers store the span of a cell in its layout params.
        Object lp = view.getLayoutParams();
        // A negative span index falls through to the checks below; min caps a span index beyond
        // mColumnCnt so the offset formula stays inside the row.
        if (lp instanceof GridLayoutManager.LayoutParams && ((GridLayoutManager.LayoutParams) lp).getSpanIndex() >= 0) {
            return Math.min(((GridLayoutManager.LayoutParams) lp).getSpanIndex(), mColumnCnt - 1);
        }
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams && ((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex() >= 0) {
            return Math.min(((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex(), mColumnCnt - 1);
        }
        // This fallback matches the grid only while every item spans one column.
        return position < 0 ? 0 : position % mColumnCnt;
    }

    private boolean isFirstRow(RecyclerView parent, int position) {
        if (position < 0) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            // The span group index counts rows using span sizes: with 2 spans and item 0 spanning
            // both, item 1 is in group 1 and gets the row spacing.
            return grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
        }
        // Other managers treat the first mColumnCnt positions as the first row.
        return position < mColumnCnt;
    }
}
