/*
 * The contract MatrixImageView drives: render one frame, release resources, and report completion.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Canvas;

public interface RendererInterface {
	public void render(Canvas canvas);
	public void release();
	public boolean isDone();
}
