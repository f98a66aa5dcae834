/*
 * Declares the callbacks ListAdapter forwards to its per-mode writer: the layout and display of
 * each row, view types, enabling and click handling, and clearing or refreshing sections.
 */
package com.nortaria.android.controller.listitem;

import android.view.View;
import android.widget.AdapterView;

public interface CellWriterInterface {
	public void clear();
	public int getSectionCount();
	public int getViewTypeCount();
	public void clearSection();
	public void refreshSection();
	public int getItemViewType(int position);
	public boolean onLongClick(AdapterView<?> parent, View view, int position);
	public boolean isClickable(int position);
	public void onClick(AdapterView<?> parent, View view, int position);
	public void display(AdapterView<?> parent, int position, View convertView);
	public int getLayoutResource(int position);
}
