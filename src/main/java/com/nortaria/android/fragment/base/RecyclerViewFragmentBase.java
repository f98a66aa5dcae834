/*
 * Builds a list screen in onContentViewCreated in a fixed order. It finds the views, sets the
 * layout manager, adds the divider and spacing decorations, creates and inits the adapter, wires
 * pull down refresh and drag and drop, and finally calls onContentViewLayout. The subclass hooks
 * are read once during that pass. Multi choice selection goes through the adapter's
 * OnMultiSelectListener, which starts and finishes a framework ActionMode. A private wrapper
 * callback forwards to the subclass's ActionModeCallback and clears the adapter selection when the
 * mode ends.
 */
package com.nortaria.android.fragment.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.lib.recyclerview.ItemTouchHelperAdapter;
import com.nortaria.android.lib.recyclerview.ItemTouchHelperViewHolder;
import com.nortaria.android.lib.recyclerview.OnStartDragListener;
import com.nortaria.library.ui.recyclerview.decoration.SpaceItemDecoration;

/**
 * A toolbar fragment whose content is a RecyclerView inside a SwipeRefreshLayout, with a small
 * progress bar for "loading more" at the bottom. Subclasses supply the adapter and may change the
 * layout manager, spacing, dividers, drag and drop, pull down refresh and multi choice mode.
 * The adapter is created again each time the content view is created.
 */
public abstract class RecyclerViewFragmentBase extends ToolbarFragmentBase {

    /**
     * Row backgrounds of the adapter. CUSTOM keeps the backgrounds of the row layouts.
     */
    public enum Theme {
        DARK, LIGHT, CUSTOM
    }

    /**
     * Action mode callback for multi choice mode. onItemCheckedStateChanged is called on every
     * selection change while the action mode is shown.
     */
    public static abstract class ActionModeCallback implements ActionMode.Callback {

        /**
         * Empty by default; the wrapper's listener calls it with the mode and whether the row
         * became selected.
         */
        public void onItemCheckedStateChanged(ActionMode mode, boolean checked) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewAdapterBase mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mProgressMore;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Kept so setCellSpacing can remove the default divider; null when useDefaultDivider()
     * returned false or after setCellSpacing has run.
     */
    private RecyclerView.ItemDecoration mDividerDecoration;
    /**
     * Either the subclass decoration or the one built by setCellSpacing, so that a later call can
     * remove it.
     */
    private RecyclerView.ItemDecoration mSpaceDecoration;

    private ActionModeCallback mActionModeCallback;
    /**
     * Non null only while an action mode is shown; it is reset in the wrapper's
     * onDestroyActionMode, and the check in onStart keeps a second mode from starting.
     */
    private ActionMode mActionMode;

    /**
     * Called each time the content view is created, so it should return a fresh adapter; the
     * result is used right away, so it must not be null.
     */
    protected abstract RecyclerViewAdapterBase onCreateAdapter();

    protected Theme getTheme() {
        return Theme.DARK;
    }

    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    /**
     * Spacing between cells, or null for none.
     */
    protected SpaceItemDecoration onGetSpaceItemDecoration() {
        return null;
    }

    /**
     * Draws a thin line between rows.
     */
    protected boolean useDefaultDivider() {
        return true;
    }

    /**
     * Pixels cut from the divider's left end, added to the RecyclerView's left padding in
     * DividerDecoration.onDraw.
     */
    protected int onSetDividerLeftMargin() {
        return 0;
    }

    protected int onSetDividerRightMargin() {
        return 0;
    }

    /**
     * Rows can be dragged by their drag handle and swiped away, through the adapter's
     * ItemTouchHelperAdapter methods.
     */
    protected boolean allowDragDrop() {
        return false;
    }

    protected boolean usePullDownRefresh() {
        return false;
    }

    /**
     * Called by the SwipeRefreshLayout's refresh listener; nothing here calls
     * setRefreshing(false), so the subclass must end the refresh indicator.
     */
    protected void onPullDownRefresh() {
    }

    /**
     * Called once the RecyclerView, its layout manager and the adapter are in place.
     */
    protected void onContentViewLayout() {
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_recyclerview_base;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // The RecyclerView must be in the layout, while the swipe container and the progress view
        // may be missing, which later code checks.
        View view = getView();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mProgressMore = view.findViewById(R.id.progressMore);

        mLayoutManager = onCreateLayoutManager();
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The divider is added before any spacing decoration, so it is drawn first; setCellSpacing
        // can remove it later.
        if (useDefaultDivider()) {
            mDividerDecoration = new DividerDecoration(onSetDividerLeftMargin(), onSetDividerRightMargin(),
                    ContextCompat.getColor(getContext(), R.color.list_row_divide_dark));
            mRecyclerView.addItemDecoration(mDividerDecoration);
        }
        SpaceItemDecoration spaceItemDecoration = onGetSpaceItemDecoration();
        if (spaceItemDecoration != null) {
            mSpaceDecoration = spaceItemDecoration;
            mRecyclerView.addItemDecoration(spaceItemDecoration);
        }

        // The theme is set before init, and both happen before setAdapter, so the adapter is
        // configured before the RecyclerView first asks it for rows.
        mAdapter = onCreateAdapter();
        mAdapter.setTheme(getTheme());
        mAdapter.init();
        mRecyclerView.setAdapter(mAdapter);

        if (mSwipeRefreshLayout != null) {
            // The refresh gesture is off unless usePullDownRefresh() returns true; the listener is
            // set either way.
            mSwipeRefreshLayout.setEnabled(usePullDownRefresh());
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onPullDownRefresh();
                }
            });
        }

        // TouchHelperCallback turns long press drag off, so drags start only through the adapter's
        // drag start listener. The helper is attached before that listener, so startDrag has a
        // RecyclerView to work on.
        if (allowDragDrop()) {
            mItemTouchHelper = new ItemTouchHelper(new TouchHelperCallback(mAdapter));
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
            mAdapter.setDragStartListener(new OnStartDragListener() {
                @Override
                public void onStartDrag(RecyclerView.ViewHolder viewHolder, int viewType) {
                    if (mItemTouchHelper != null) {
                        mItemTouchHelper.startDrag(viewHolder);
                    }
                }
            });
        }

        setProgressMoreVisible(false);
        onContentViewLayout();
    }

    @Override
    public void onDestroyView() {
        // Ends an open mode before the views go; finish() leads to the wrapper's
        // onDestroyActionMode, which also clears the adapter selection.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        super.onDestroyView();
    }

    public RecyclerViewAdapterBase getAdapter() {
        return mAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * Shows or hides the progress bar below the list, used while a further page loads.
     */
    public void setProgressMoreVisible(boolean visible) {
        if (mProgressMore != null) {
            mProgressMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the default divider and any spacing with an even space around every cell.
     * With firstTopOffset the first row also gets the space above it.
     */
    public void setCellSpacing(int spacePixel, boolean firstTopOffset) {
        // Does nothing before the content view exists.
        if (mRecyclerView == null) {
            return;
        }
        if (mDividerDecoration != null) {
            mRecyclerView.removeItemDecoration(mDividerDecoration);
            mDividerDecoration = null;
        }
        // The old spacing is removed and the field is replaced below, so repeated calls leave
        // exactly one spacing decoration.
        if (mSpaceDecoration != null) {
            mRecyclerView.removeItemDecoration(mSpaceDecoration);
        }
        SpaceItemDecoration decoration = new SpaceItemDecoration(spacePixel);
        // The top offset is always on here; only the space above the first row depends on
        // firstTopOffset.
        decoration.applyTopOffset(true);
        decoration.applyFirstTopOffset(firstTopOffset);
        mSpaceDecoration = decoration;
        mRecyclerView.addItemDecoration(decoration);
    }

    /**
     * Turns the adapter's multi choice mode on or off. With startByClick a plain click selects,
     * otherwise a long press starts the selection.
     */
    public void setMultiChoiceModeEnable(boolean enable, boolean startByClick) {
        // Ignored before the content view exists, so call it from onContentViewLayout or later.
        if (mAdapter != null) {
            mAdapter.setMultiChoiceMode(enable, startByClick);
        }
    }

    /**
     * The first selected row starts an action mode with this callback, and clearing the selection
     * finishes it. Finishing the action mode clears the selection.
     */
    public void setMultiChoiceModeListener(ActionModeCallback callback) {
        // Selections start the action mode only if this is called after the adapter exists; before
        // that, only the callback is stored.
        mActionModeCallback = callback;
        if (mAdapter == null) {
            return;
        }
        mAdapter.setOnMultiSelectListener(new RecyclerViewAdapterBase.OnMultiSelectListener() {
            @Override
            public void onStart() {
                // At most one mode runs at a time, and only while the fragment is attached to an
                // activity; the framework gets the wrapper, not the subclass callback.
                if (mActionMode == null && mActionModeCallback != null && getActivity() != null) {
                    mActionMode = getActivity().startActionMode(mActionModeWrapper);
                }
            }

            @Override
            public void onSelected(boolean select) {
                if (mActionMode != null && mActionModeCallback != null) {
                    mActionModeCallback.onItemCheckedStateChanged(mActionMode, select);
                }
            }

            @Override
            public void onCleared() {
                // Finishing leads to the wrapper's onDestroyActionMode, which resets mActionMode
                // and clears the adapter's selection.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        });
    }

    /**
     * Forwards to whichever mActionModeCallback is current and answers false when there is none; a
     * false from onCreateActionMode stops the mode from starting.
     */
    private final ActionMode.Callback mActionModeWrapper = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mActionModeCallback != null && mActionModeCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mActionModeCallback != null && mActionModeCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            return mActionModeCallback != null && mActionModeCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset first so that a later selection can start a new mode; then the subclass is
            // told and the adapter's selection is cleared.
            mActionMode = null;
            if (mActionModeCallback != null) {
                mActionModeCallback.onDestroyActionMode(mode);
            }
            if (mAdapter != null) {
                mAdapter.clearSelections(false);
            }
        }
    };

    /**
     * These four forward to the ToolbarFragmentBase state views.
     */
    public void showLoading() {
        showLoadingView();
    }

    public void showList() {
        showContentView();
    }

    public void showEmpty() {
        showEmptyView();
    }

    public void showNetworError() {
        showErrorView();
    }

    /**
     * One pixel line under every row but the last, inset by the divider margins.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final int mLeft;
        private final int mRight;
        private final Paint mPaint = new Paint();

        DividerDecoration(int left, int right, int color) {
            mLeft = left;
            mRight = right;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves one pixel below every row, including the last, while onDraw draws lines
            // only between rows.
            outRect.set(0, 0, 0, 1);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // For example, with 16 pixels of padding on each side, margins of 72 and 0 and a width
            // of 1080, the line runs from x = 88 to x = 1064.
            int left = parent.getPaddingLeft() + mLeft;
            int right = parent.getWidth() - parent.getPaddingRight() - mRight;
            int childCount = parent.getChildCount();
            // childCount - 1 skips the last attached child; with no children the loop does not
            // run.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                // The line sits just below the child's bottom margin, in the pixel reserved by
                // getItemOffsets.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                c.drawRect(left, top, right, top + 1, mPaint);
            }
        }
    }

    /**
     * Long press drags a row up and down, a swipe to either side dismisses it. The adapter can turn
     * both off for single rows.
     */
    private static class TouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter mAdapter;

        TouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Decided per row: a holder that the adapter refuses gets 0 for that action, so it
            // can't be dragged or swiped.
            int dragFlags = mAdapter.isItemDragEnabled(viewHolder) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipeFlags = mAdapter.isItemSwipeEnabled(viewHolder) ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Rows move only among rows of the same view type; returning false leaves them in
            // place.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Removing the row and notifying the RecyclerView is left to the adapter's
            // onItemDismiss.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Called with a holder when a drag or swipe starts; the idle call, whose holder is
            // null, is skipped here and handled by clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
                ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Runs when the interaction ends or is cancelled, so each onItemSelected is paired
            // with an onItemClear.
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
            }
        }
    }
}
