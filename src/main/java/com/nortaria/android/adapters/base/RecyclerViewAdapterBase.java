/*
 * Base RecyclerView adapter that owns a list of item models, where the first getHeaderViewCnt()
 * entries are placeholder header rows, and leaves layout choice, holder creation, binding and
 * click handling to subclasses. Structural edits run under one lock and send the matching
 * RecyclerView notifications. Each holder's click and long-click come back to the adapter through
 * a weak reference, and onItemClicked either toggles a position in the multi-choice selection or
 * forwards a normal click to the subclass and the registered listener. Drag and swipe callbacks
 * reorder or remove rows, and holders repaint their theme background when a drag ends.
 */
package com.nortaria.android.adapters.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.fragment.base.RecyclerViewFragmentBase;
import com.nortaria.android.lib.recyclerview.ItemTouchHelperAdapter;
import com.nortaria.android.lib.recyclerview.ItemTouchHelperViewHolder;
import com.nortaria.android.lib.recyclerview.OnStartDragListener;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;
import com.nortaria.library.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerViewアダプタの基底クラス
 */
public abstract class RecyclerViewAdapterBase<T extends BaseRecyclerViewItemModel, V extends RecyclerViewAdapterBase.ViewHolderBase> extends RecyclerView.Adapter<V> implements ItemTouchHelperAdapter {

    // Lock used for modifying the content of mItems. Any write operation
    // performed on the list should be synchronized on this lock to
    // ensure the list is not accessed during the modification.
    private final Object mLock = new Object();

    /**
     * Held weakly, so the caller must keep its own reference to the listener; once it is
     * collected, clicks are no longer forwarded.
     */
    private WeakReference<OnItemClickListener> mOnItemClickListener2;

    private OnStartDragListener mDragStartListener;
    private ArrayList<T> mItems = new ArrayList<T>();
    /**
     * Held weakly, so getContext can return null once the context has been collected.
     */
    private WeakReference<Context> mContextRef;

    private RecyclerViewFragmentBase.Theme mTheme;

    /**
     * Selected adapter positions; keys are not shifted when rows are inserted, moved or removed.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    private int mLastDisplayPosition = -1;
    private boolean mMultiChoiceMode;
    private boolean mStartMultiChoiceModeByClick; // 複数選択モードをリストのクリックで始めるかアイテムを長押しで始めるか
    private OnMultiSelectListener mOnMultiSelectListener;

    public interface OnItemClickListener {
        void onItemClicked(View v, int position, boolean isLongClick);
    }

    public interface OnMultiSelectListener {
        void onStart();

        void onSelected(boolean select);

        void onCleared();
    }

    public interface OnSelectListener<T> {
        void onSelected(List<T> selectedItems);
    }

    public RecyclerViewAdapterBase(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    protected Context getContext() {
        return mContextRef.get();
    }

    public void setDragStartListener(OnStartDragListener dragListener) {
        mDragStartListener = dragListener;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener2 = new WeakReference<RecyclerViewAdapterBase.OnItemClickListener>(l);
    }

    /**
     * ヘッダービューのカウントを取得
     */
    protected int getHeaderViewCnt() {
        return 0;
    }

    /**
     * Appends one blank placeholder model per header row; it must run before items are added so
     * headers take the first slots, and a second call adds another set.
     */
    public void init() {

        int headerViewCnt = getHeaderViewCnt();
        for (int i = 0; i < headerViewCnt; i++) {
            mItems.add((T) new BaseRecyclerViewItemModel());
        }
    }

    public ArrayList<T> getItems() {
        return mItems;
    }


    public void addAll(ArrayList<T> items, boolean notify) {
        synchronized (mLock) {
            mItems.addAll(items);

            if (notify) {
                // Start is the first new row; header placeholders are already in mItems. For
                // example, 2 existing rows plus 3 new ones give start 2.
                notifyItemRangeInserted(mItems.size() - items.size(), items.size());
            }
        }
    }

    public void add(T item) {
        synchronized (mLock) {
            mItems.add(item);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    /**
     * The rows after the insertion point are always refreshed, even when notify is false and the
     * insertion itself is not announced.
     */
    public void insert(T item, int position, boolean notify) {
        synchronized (mLock) {
            mItems.add(position, item);

            if (notify) {
                notifyItemInserted(position);
            }

            notifyItemRangeChanged(position + 1, mItems.size() - position);
        }
    }

    /**
     * The item is removed before being re-added, so toPosition is an index in the shortened list;
     * for example, moving from 1 to 4 in six items leaves the item at index 4, and rows 1 to 3 are
     * refreshed.
     */
    public void move(int fromPosition, int toPosition, boolean notify) {
        synchronized (mLock) {
            T item = mItems.get(fromPosition);
            mItems.remove(fromPosition);
            mItems.add(toPosition, item);

            if (notify) {
                notifyItemMoved(fromPosition, toPosition);

                if (fromPosition > toPosition) {
                    notifyItemRangeChanged(toPosition, fromPosition - toPosition);
                } else {
                    notifyItemRangeChanged(fromPosition, toPosition - fromPosition);
                }
            }
        }
    }

    public void update(T item, int position, boolean notify) {
        synchronized (mLock) {
            mItems.set(position, item);

            if (notify) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Finds the first equal item with indexOf and removes nothing when it is absent; it goes
     * through remove(int), so a subclass override of that method also runs.
     */
    public final void remove(T item) {
        synchronized (mLock) {
            int position = getPosition(item);
            if (position >= 0) {
                remove(position);
            }
        }
    }

    /**
     * Only the upper bound is checked, so the position must not be negative; rows from the removed
     * one onward are refreshed so their bound positions update.
     */
    public void remove(int position) {
        synchronized (mLock) {
            if (position < mItems.size()) {
                mItems.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mItems.size());
            }
        }
    }

    /**
     * リストをクリア<br>
     * サジェストリストのようにヘッダーをもたないものの場合、ヘッダーがなくなった場合にクリア処理する
     */
    public void clear() {
        synchronized (mLock) {
            if (getHeaderViewCnt() > 0) {
                // ヘッダーがあるケースは、ヘッダー以外があれば削除
                if (mItems.size() > getHeaderViewCnt()) {
                    mItems.subList(getHeaderViewCnt(), mItems.size()).clear();
                }
            } else {
                mItems.clear();
            }

            notifyDataSetChanged();
        }
    }


    /**
     * Unlike clear, this also drops the header placeholders, so init is needed again before
     * headers can show.
     */
    public void clearAll() {
        synchronized (mLock) {
            mItems.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemDismiss(int position) {
        remove(position);
    }

    /**
     * Swaps the two rows without taking the lock, which fits the one-step-at-a-time moves a drag
     * produces.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean isItemSwipeEnabled(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    /**
     * Swipe-to-dismiss is on and dragging is off by default; subclasses override these to change
     * either.
     */
    @Override
    public boolean isItemDragEnabled(RecyclerView.ViewHolder viewHolder) {
        return false;
    }

    protected boolean isItemSelectable(int position) {
        return true;
    }

    public int getPosition(T item) {
        return mItems.indexOf(item);
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public abstract int getViewType(int position);

    @Override
    public final int getItemViewType(int position) {
        return getViewType(position);
    }

    public void setTheme(RecyclerViewFragmentBase.Theme theme) {
        mTheme = theme;
    }

    /**
     * In multi-choice mode with a selectable row, start-by-click mode toggles on every tap;
     * otherwise a long press always toggles, a tap toggles only while something is already
     * selected, and a tap with nothing selected acts as a normal click. Outside that case every
     * click goes to onItemClick and then to the listener.
     */
    protected void onItemClicked(View v, int position, boolean isLongClick) {

        if (mMultiChoiceMode && isItemSelectable(position)) {

            // 長押しで複数選択を開始する場合
            if (!mStartMultiChoiceModeByClick) {
                // 選択中のアイテムがあれば、クリックで選択を切り替える
                if (!isLongClick && mSelectedItems.size() > 0) {
                    toggleSelection(position);
                    // 長押しでも選択状態にする
                } else if (isLongClick) {
                    toggleSelection(position);
                } else {
                    onItemClick(v, position, isLongClick);

                    if (mOnItemClickListener2 != null && mOnItemClickListener2.get() != null) {
                        mOnItemClickListener2.get().onItemClicked(v, position, isLongClick);
                    }
                }
            } else {
                toggleSelection(position);
            }
        } else {
            onItemClick(v, position, isLongClick);

            if (mOnItemClickListener2 != null && mOnItemClickListener2.get() != null) {
                mOnItemClickListener2.get().onItemClicked(v, position, isLongClick);
            }
        }
    }

    @Override
    public V onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets its theme here, and setTheme is also what installs its background and
        // click listeners.
        View v = LayoutInflater.from(getContext()).inflate(getViewLayout(viewType), parent, false);
        V vh = getViewHolder(parent, viewType, v);
        vh.setTheme(mTheme);
        return vh;
    }

    /**
     * The selected state is only pushed to the view in multi-choice mode, so outside it the item
     * view's selected flag is left as it was.
     */
    @Override
    public void onBindViewHolder(V holder, int position) {

        bindDataAndViewHolder(holder, position);

        // 選択できる場合、即時に選択状態にする。そうしないと変に選択状態がデータ取得し終わるまで見える
        if (mMultiChoiceMode) {
            holder.itemView.setSelected(mSelectedItems.get(position));
        }
    }

    protected abstract V getViewHolder(ViewGroup parent, int viewType, View v);

    protected abstract int getViewLayout(int viewType);

    protected abstract void bindDataAndViewHolder(V holder, int position);

    protected abstract void onItemClick(View v, int position, boolean isLongClick);

    public void setMultiChoiceMode(boolean enable, boolean startByClick) {
        mMultiChoiceMode = enable;
        mStartMultiChoiceModeByClick = startByClick;
    }

    public void setOnMultiSelectListener(OnMultiSelectListener listener) {
        mOnMultiSelectListener = listener;
    }

    /**
     * Returns the new state of the position; on deselect the listener hears onSelected(false) and
     * then onCleared if nothing is left, and on select it hears onStart for the first selection
     * before onSelected(true).
     */
    public boolean toggleSelection(int pos) {

        boolean selected;

        if (mSelectedItems.get(pos, false)) {
            mSelectedItems.delete(pos);

            if (mOnMultiSelectListener != null) {
                mOnMultiSelectListener.onSelected(false);

                if (mSelectedItems.size() == 0) {
                    // 選択状態なくなったら通知
                    mOnMultiSelectListener.onCleared();
                }
            }

            selected = false;
        } else {
            mSelectedItems.put(pos, true);

            if (mOnMultiSelectListener != null) {
                // 選択フラグのない状態からきたら通知
                if (mSelectedItems.size() == 1) {
                    mOnMultiSelectListener.onStart();
                }

                mOnMultiSelectListener.onSelected(true);
            }

            selected = true;
        }

        // Rebinding the row lets onBindViewHolder apply the new selected flag to its view.
        notifyItemChanged(pos);

        return selected;

    }

    /**
     * The full data-set refresh rebinds every row so no view keeps a stale selected flag.
     */
    public void clearSelections(boolean callback) {
        mSelectedItems.clear();

        // callbackがfalseの場合は、選択解除の通知を行わない
        if (mOnMultiSelectListener != null && callback) {
            mOnMultiSelectListener.onCleared();
        }

        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Copies the selected keys into a new list, in ascending position order because
     * SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<Integer>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Removes from the highest selected position down so earlier removals don't shift positions
     * still to be removed; for example, with 2 and 5 selected, row 5 goes first and then row 2.
     */
    public void removeSelectedItems() {
        for (int i = (mSelectedItems.size() - 1); i >= 0; i--) {
            if (mSelectedItems.valueAt(i)) {
                remove(mSelectedItems.keyAt(i));
            }
        }
    }

    protected boolean isSelected(int position) {
        return mSelectedItems.get(position, false);
    }

    /**
     * Base holder that sends clicks, long-clicks and drag starts back to its adapter, held weakly,
     * and paints the themed row background.
     */
    public static class ViewHolderBase extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener, ItemTouchHelperViewHolder {

        private WeakReference<RecyclerViewAdapterBase> mAdapter;
        private RecyclerViewFragmentBase.Theme mTheme;

        public ViewHolderBase(View view, RecyclerViewAdapterBase adapter) {
            super(view);
            mAdapter = new WeakReference<RecyclerViewAdapterBase>(adapter);
        }

        /**
         * The background is set before the listeners, and a holder whose isItemClickable or
         * isItemLongClickable returns false gets no listener for that gesture.
         */
        public void setTheme(RecyclerViewFragmentBase.Theme theme) {
            mTheme = theme;

            setBackground();

            // アイテムにクリックリスナーを実装
            if (isItemClickable()) {
                itemView.setOnClickListener(this);
            }

            // アイテムに長押しリスナーを実装
            if (isItemLongClickable()) {
                itemView.setOnLongClickListener(this);
            }
        }

        /**
         * A holder whose row is being removed reports NO_POSITION, and such clicks are dropped.
         */
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION && mAdapter.get() != null) {
                mAdapter.get().onItemClicked(v, getAdapterPosition(), false);
            }
        }

        /**
         * Returning true consumes the long press so no ordinary click follows it; when the holder
         * has no position or no adapter it returns false.
         */
        @Override
        public boolean onLongClick(View v) {

            boolean result = false;

            if (getAdapterPosition() != RecyclerView.NO_POSITION && mAdapter.get() != null) {
                mAdapter.get().onItemClicked(v, getAdapterPosition(), true);
                result = true;
            }

            return result;
        }

        @Nullable
        protected RecyclerViewAdapterBase getAdapter() {
            return mAdapter.get();
        }

        @Nullable
        protected Context getContext() {
            return (mAdapter.get() != null) ? mAdapter.get().getContext() : null;
        }


        protected boolean isItemClickable() {
            return true;
        }

        protected boolean isItemLongClickable() {
            return true;
        }

        /**
         * Only the DARK and LIGHT themes set a drawable; any other theme, or none, leaves the
         * current background in place.
         */
        private void setBackground() {

            if (mAdapter.get() != null) {

                Drawable bg = null;

                Context context = mAdapter.get().getContext();

                if (mTheme == RecyclerViewFragmentBase.Theme.DARK) {
                    bg = UIUtils.getDrawable(context, R.drawable.selector_background_dark);
                } else if (mTheme == RecyclerViewFragmentBase.Theme.LIGHT) {
                    bg = UIUtils.getDrawable(context, R.drawable.selector_background_light);
                }

                if (bg != null) {
                    itemView.setBackground(bg);
                }
            }

        }

        /**
         * A touch-down on the given view asks the drag listener to start dragging this holder.
         */
        public void setDragHandlerView(View view) {

            // 指定されたビューに触れたらドラッグを開始する
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {

                        if (mAdapter.get() != null && mAdapter.get().mDragStartListener != null) {
                            mAdapter.get().mDragStartListener.onStartDrag(ViewHolderBase.this, getAdapterPosition());
                        }
                    }
                    // Every touch on the handle is consumed, including those that don't start a
                    // drag, so the handle never passes them on to the row's click handling.
                    return true;
                }
            });
        }

        /**
         * A dark gray background marks the row while the touch helper is moving it; onItemClear
         * brings back the theme background.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.DKGRAY);
        }

        @Override
        public void onItemClear() {
            setBackground();
        }
    }

    public static class HeadViewHolderBase extends ViewHolderBase {
        public HeadViewHolderBase(View view, RecyclerViewAdapterBase a) {
            super(view, a);
        }
    }

    /**
     * Label rows report themselves as neither clickable nor long-clickable, so setTheme installs
     * no click listeners on them.
     */
    public static class LabelViewHolder extends ViewHolderBase {

        public final TextView txtLabel1;

        public LabelViewHolder(View v, RecyclerViewAdapterBase a) {
            super(v, a);
            txtLabel1 = (TextView) v.findViewById(R.id.txtLabel1);
        }

        @Override
        protected boolean isItemClickable() {
            return false;
        }

        @Override
        protected boolean isItemLongClickable() {
            return false;
        }
    }
}
