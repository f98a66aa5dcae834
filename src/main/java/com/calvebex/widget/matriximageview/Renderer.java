/*
 * Common base for the tile renderers. The constructor stores nothing, so each subclass keeps its
 * own drawable and tile size.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** Base class for Renderer */
public abstract class Renderer implements RendererInterface {

	public Renderer(Drawable drawable, Canvas canvas, int matrix_size) {
		
	}
	
}
