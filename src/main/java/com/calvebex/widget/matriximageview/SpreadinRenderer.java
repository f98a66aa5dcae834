/*
 * Breaks the drawable's bitmap into a grid of tiles sized to the canvas and animates them one at a
 * time from displaced start positions into their cells. The constructor runs init, which builds
 * the grid, cuts one SplitedBitmap per cell with a start rect taken from a shuffled copy of the
 * grid, and then pushes each start rect toward a random side. Each render call moves and draws the
 * tiles, and isDone reports true once every tile has reached its cell. release frees the tile
 * bitmaps, after which render returns at once.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class SpreadinRenderer extends Renderer 
{
	// global info
	boolean isDrawDone = false;
	
	// innder info
	private ArrayList<Rect> grid = new ArrayList<Rect>();
	/**
	 * Same rects as grid in random order; the tile for grid cell i starts from gridShuffled cell
	 * i.
	 */
	private ArrayList<Rect> gridShuffled = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> bitmaps = new ArrayList<SplitedBitmap>();
	
	// variables
	int currentTurn = 0;
	Drawable drawable;
	int matrix_size;
	Canvas mCanvas;
	
	public SpreadinRenderer(Drawable drawable, Canvas canvas, int matrix_size) 
	{
		super (drawable, canvas, matrix_size);
		
		this.drawable = drawable;
		this.matrix_size = matrix_size;
		mCanvas = canvas;
		
		init (canvas.getWidth(), canvas.getHeight());
	}
	
	private void init (int w, int h)
	{
		setBaseGrid (w, h);	
		splitBitmap (w, h);
		moveToOutside();
	}
	
	private void setBaseGrid (int w, int h)
	{
		grid.clear();
		
    	// we will make a base matrix (it will be splitedbitmap)
    	int columns_cnt = w / matrix_size;
    	// Example: w=1000 and matrix_size=300 give 3 columns of ceil(333.3)=334 px, so the cells
    	// are 0-334, 334-668 and 668-1000 after clipping. If matrix_size exceeds w, the count is
    	// 0, the float division gives infinity instead of throwing, and no cells are added.
    	int rows_cnt = h / matrix_size;
    	int column_size = (int) Math.ceil ((float) w / columns_cnt);
    	int row_size = (int) Math.ceil ((float) h / rows_cnt);
    	
    	for (int i=0; i<columns_cnt; i++)
    	{
    		for (int j=0; j<rows_cnt; j++)
        	{
    			int left = i*column_size;
    			int right = i*column_size+column_size;
    			if (right > w)
    				right = w;
    			int top = j*row_size;
    			int bottom = j*row_size+row_size;
    			if (bottom > h)
    				bottom = h;
    			
    			// Rounding the cell size up can push late cells past the edge, so clipped cells
    			// with no area are skipped.
    			if (right-left > 0 && bottom-top > 0)
    			{
    				Rect rect = new Rect (left, top, right, bottom);
        			grid.add (rect);
    			}
        	}	
    	}
    	
    	// move each grid position
    	gridShuffled.addAll (grid);
    	Collections.shuffle (gridShuffled);
    	
	}
	
	private void splitBitmap (int w, int h)
	{
		if (drawable == null)
		{
			// With no drawable there is nothing to animate, so the renderer reports done at once.
			isDrawDone = true;
			return;
		}
		
		// Only a BitmapDrawable is handled; any other drawable type fails this cast.
		Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
		
		if (bm == null || bm.getWidth() == 0)
			return;
		Bitmap source = bm;
		// Scaled and center-cropped to exactly w by h, so every grid rect indexes valid pixels.
		bm = Utils.getScaleCroppedBitmap (bm, w, h);
		
		// split bitmap
		for (int i=0; i<grid.size(); i++)
    	{
			bitmaps.add (new SplitedBitmap (bm, grid.get(i), gridShuffled.get(i)));
    	}  
		
		// Each tile holds its own copy, so a scaled intermediate is freed here while the
		// drawable's own bitmap is left alone.
		if (bm != source)
			bm.recycle();
	}
	
	private void moveToOutside()
	{
		for (int i=0; i<bitmaps.size(); i++)
		{
			SplitedBitmap sBitmap = bitmaps.get(i);
			sBitmap.setInitRect (mCanvas);	
		}
	}
	
	@Override
	public synchronized void render (Canvas canvas)
	{
		if (bitmaps == null)
			return;
		
		int done_cnt = 0;
		for (int i=0; i<bitmaps.size(); i++)
		{
			SplitedBitmap sBitmap = bitmaps.get(i);
			
			// currentTurn is the index of the one tile allowed to move. Tiles after it stay
			// hidden, and tiles that have arrived are redrawn at their cell every frame.
			if (i == currentTurn || !sBitmap.isNeedUpdate())
			{
				// getRect moves the tile as a side effect, so each render call is one animation
				// step.
				canvas.drawBitmap (sBitmap.getBitmap(), null, sBitmap.getRect(), sBitmap.getPaint());
				if (!sBitmap.isNeedUpdate())
				{
					done_cnt++;
					// When the moving tile arrives, the turn passes on, and because the next index
					// equals the new turn, that tile is drawn in this same pass.
					if (i == currentTurn)
						currentTurn++;
				}
			}
		}
		
		// An empty tile list, as when the bitmap is null or has zero width, meets this test on the
		// first render.
		if (done_cnt >= bitmaps.size())
			isDrawDone = true;
		else
			isDrawDone = false;
	}
	
	@Override
	public synchronized void release()
	{
		if (bitmaps != null)
		{
			for (int i=0; i<bitmaps.size(); i++)
			{
				SplitedBitmap bmObj = bitmaps.get(i);
				bmObj.release();
			}
			bitmaps.clear();
			bitmaps = null;
		}
	}
	
	@Override
	public boolean isDone() 
	{
		return isDrawDone;
	}
		
	class SplitedBitmap
	{
		Rect targetRect;
		Rect initRect;
		Bitmap bitmap;
		int alpha = 0;
		long distance;
		/**
		 * Pixels moved on each axis per getRect call.
		 */
		int step = 200;
		boolean isUpdated = false;
		Paint paint; 
		boolean isFirstTime = true;
		
		public SplitedBitmap (Bitmap bm, Rect targetRect, Rect initRect)
		{
			this.targetRect = targetRect;
			this.initRect = initRect;
			bitmap = Bitmap.createBitmap(bm, targetRect.left, targetRect.top, targetRect.width(), targetRect.height());
			distance = Utils.getDistance (initRect, targetRect);
			paint = new Paint();
		}
		
		public void setInitRect (Canvas canvas)
		{
			// Yields 1 to 4, one value per side.
			int side = new Random().nextInt(4); 
			side++;
			switch (side)
			{
			case 1:	// left
				// Mirrors the left edge to negative x and keeps the width; a rect at left 0 stays
				// where it is.
				initRect = new Rect (-initRect.left, initRect.top, -initRect.left+initRect.right, initRect.bottom);
				break;
			case 2:	// top
				initRect = new Rect (initRect.left, -initRect.top, initRect.right, -initRect.top+initRect.bottom);
				break;
			case 3:	// right
				// This rect is used only for the first frame; later getRect calls rebuild the rect
				// at the target's size.
				initRect = new Rect (canvas.getWidth()+initRect.width(), initRect.top, canvas.getWidth()+initRect.width()+initRect.right, initRect.bottom);
				break;
			case 4:	// bottom
				initRect = new Rect (initRect.left, canvas.getHeight(), initRect.right, canvas.getHeight()+initRect.bottom);
				break;
			}
		}
		
		/**
		 * The first call returns the start rect unmoved. Each later call moves each axis 200 px
		 * toward the target and snaps once it is within one step. Example: left -334 toward target
		 * 334 goes -134, 66, 266, then snaps to 334.
		 */
		public Rect getRect()
		{
			if (isFirstTime)
			{
				isFirstTime = false;
				return initRect;
			}
				
			// initrect to targetrect
			int left, top;
			
			if (targetRect.left > initRect.left && Math.abs(targetRect.left-initRect.left) >= step)
			{
				left = initRect.left + step;
			}
			else if (targetRect.left < initRect.left && Math.abs(targetRect.left-initRect.left)>= step)
			{
				left = initRect.left - step;
			}
			else
			{
				left = targetRect.left;
			}
			
			if (targetRect.top > initRect.top && Math.abs(targetRect.top-initRect.top) >= step)
			{
				top = initRect.top + step;
			}
			else if (targetRect.top < initRect.top && Math.abs(targetRect.top-initRect.top) >= step)
			{
				top = initRect.top - step;
			}
			else
			{
				top = targetRect.top;
			}
				
			initRect = null;
			initRect = new Rect (left, top, left+targetRect.width(), top+targetRect.height());
			
			return initRect;
		}
		
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		
		public Paint getPaint()
		{
			// A null paint makes drawBitmap use default settings, so tiles are drawn fully opaque.
			return null;
		}
		
		public boolean isNeedUpdate()
		{
			// Only the top-left corner is compared; a difference in size does not count.
			if (initRect.left != targetRect.left || initRect.top != targetRect.top)
				return true;
			else
				return false;
		}
		
		public void release()
		{
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			targetRect = null;
			initRect = null;
		}
	}
}
