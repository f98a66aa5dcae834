/*
 * Defines the contract an adapter uses to hand a list's row layout, view types, binding and click
 * handling to a cell writer, plus hooks for sections and clearing.
 */
package com.nortaria.android.list;

import android.view.View;
import android.widget.AdapterView;

public interface CellWriterInterface {
	public int getViewTypeCount();
	public int getItemViewType(int position);
	public boolean isClickable(int position);
	public boolean onLongClick(AdapterView<?> l, View v, int position);
	public void onClick(AdapterView<?> l, View v, int position);
	public void display(AdapterView<?> l, int position, View convertView);
	public int getLayoutResource(int position);
	public int getSectionCount();
	public void refreshSection();
	public void clearSection();
	public void clear();
}
