/*
 * Abstract base for list cell writers; its constructor stores nothing.
 */
package com.nortaria.android.list;

import android.content.Context;

public abstract class AbsCellWriter implements CellWriterInterface{

	public AbsCellWriter(Context context, ListAdapter apdater) {

	}

}
