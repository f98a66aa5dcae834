/*
 * Shows one header row followed by song tag rows, and lets the user tick songs before editing
 * tags. A tap on a song row flips the selection flag stored on that SongMetaTag and redraws only
 * that row. getSelectedList later reads those flags back to collect the chosen songs. The fixed
 * header count of one decides each position's view type, layout and holder, and also keeps clicks
 * on the header from touching any data.
 */
package com.nortaria.android.adapters.metatag;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;
import com.nortaria.android.models.SongMetaTag;
import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

import java.util.ArrayList;

/**
 * 태그 수정시 선택하는 어댑터
 */
public class TagFixSelectSongsAdapter extends RecyclerViewAdapterBase<SongMetaTag, RecyclerViewAdapterBase.ViewHolderBase> {
	/**
	 * View type ids that getViewType picks from the position; the preview subclass uses them too.
	 */
	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_ITEM = 1;

	public TagFixSelectSongsAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getHeaderViewCnt() {
		// Exactly one header row, so getViewType and onItemClick treat position 0 as the header
		// and position 1 onward as songs.
		return 1;
	}

	@Override
	protected void bindDataAndViewHolder(ViewHolderBase holder, int position) {
		// Header holders are HeadViewHolderBase instances and fail this check, so they are never
		// filled with song data.
		if(holder instanceof ViewHolder) {
			ViewHolder itemHolder = (ViewHolder) holder;
			SongMetaTag item = getItem(position);
			itemHolder.txtTitle.setText(item.getArtist() + "-" +  item.getTitle());
			itemHolder.txtSubTitle.setText(item.getFileName());
			// The checkbox and the row's selected state both mirror the model flag, so a recycled
			// holder always shows the current selection.
			itemHolder.checkBox.setChecked(item.isSelected());
			itemHolder.itemView.setSelected(item.isSelected());
		}
	}

	@Override
	public int getViewType(int position) {
		// With one header, position 0 gives 0 < 1 and becomes VIEW_TYPE_HEADER, while position 3
		// gives 1 <= 3 and becomes VIEW_TYPE_ITEM.
		return getHeaderViewCnt() <= position ? VIEW_TYPE_ITEM : VIEW_TYPE_HEADER;
	}

	@Override
	protected int getViewLayout(int viewType) {
		return viewType == VIEW_TYPE_ITEM ? R.layout.list_item_tagfix : R.layout.header_convertfile;
	}

	@Override
	protected ViewHolderBase getViewHolder(ViewGroup parent, int viewType, View itemView) {
		return viewType == VIEW_TYPE_ITEM ? new ViewHolder(itemView, this) : new HeadViewHolderBase(itemView, this);
	}

	/**
	 * 아이템 선택 토글
	 * @param v
	 * @param position
	 * @param isLongClick
	 */
	@Override
	protected void onItemClick(View v, int position, boolean isLongClick) {
		// Header clicks fall outside this check and change nothing; for a song the flag is flipped
		// on the model itself, and notifyItemChanged rebinds only this row.
		if(position >= getHeaderViewCnt()) {
			SongMetaTag metaTag = getItem(position);
			metaTag.setIsSelected(!metaTag.isSelected());
			notifyItemChanged(position);
		}
	}

	/**
	 * 선택된 아이템 리스트를 리턴
	 * @return
	 */
	public ArrayList<SongMetaTag> getSelectedList() {
		ArrayList<SongMetaTag> list = new ArrayList<>();
		// Walks every item in list order; the instanceof check skips any entry that is not a
		// SongMetaTag, and an empty list yields an empty result.
		for(BaseRecyclerViewItemModel item : getItems()) {
			if(item instanceof SongMetaTag) {
				SongMetaTag item1 = (SongMetaTag) item;
				if(item1.isSelected()) {
					list.add(item1);
				}
			}
		}
		return list;
	}

	public static class ViewHolder extends ViewHolderBase {
		AppCompatCheckBox checkBox;
		TextView txtTitle;
		TextView txtSubTitle = null;

		public ViewHolder(View view, RecyclerViewAdapterBase adapter) {
			super(view, adapter);
			this.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
			txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			txtSubTitle = (TextView) view.findViewById(R.id.txtSubtitle);
		}
	}

}
