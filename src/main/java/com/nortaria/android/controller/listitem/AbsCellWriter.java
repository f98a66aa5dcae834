/*
 * Base for the cell writers; the constructor stores neither argument.
 */
package com.nortaria.android.controller.listitem;

import android.content.Context;

public abstract class AbsCellWriter implements CellWriterInterface {
	public AbsCellWriter(Context context, ListAdapter apdater)
	{
	
	}
}
