/*
 * Splits the drawable's bitmap into the same canvas-sized grid of tiles, but starts every tile at
 * one matrix-sized square in the canvas center. All tiles then move at once to their cells while
 * fading in. init builds the cell list and the center rect, then cuts one SplitedBitmap per cell.
 * Each render call moves and draws every tile, and isDone turns true once each tile sits at its
 * cell at full alpha. release, which finalize also runs, frees the tiles and empties the cell
 * list.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class SpreadoutRenderer extends Renderer 
{
	// global info
	boolean mIsDrawDone = false;
	
	// innder info
	Rect mInitRect;
	private ArrayList<Rect> mRectList = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> mBitmaps = new ArrayList<SplitedBitmap>();
	
	// variables
	int mMatrixSize;
	/**
	 * Held weakly and read only during init; a cleared reference is treated like a missing
	 * drawable.
	 */
	WeakReference<Drawable> mDrawable;
	
	public SpreadoutRenderer(Drawable drawable, Canvas canvas, int matrixSize) 
	{
		super (drawable, canvas, matrixSize);
		
		mMatrixSize = matrixSize;
		mDrawable = new WeakReference<Drawable>(drawable);
		
		init (canvas.getWidth(), canvas.getHeight());
	}
	
	@Override
	protected void finalize()
	{
		release();
	}
	
	private void init (int w, int h)
	{
		setBaseGrid (w, h);	
		splitBitmap (w, h);
	}
	
	private void setBaseGrid (int w, int h)
	{
		mRectList.clear();
		
		// make a initial rect position (center)
		int x = w/2 - mMatrixSize/2;
		int y = h/2 - mMatrixSize/2;
		// Shared start rect for all tiles; it is never mutated, because getRect replaces each
		// tile's reference with a new Rect.
		mInitRect = new Rect (x, y, mMatrixSize+x, mMatrixSize+y);
		
    	// we will make a base matrix (it will be splitedbitmap)
    	int columns_cnt = w / mMatrixSize;
    	int rows_cnt = h / mMatrixSize;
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
    			
    			if (right-left > 0 && bottom-top > 0)
    			{
    				Rect rect = new Rect (left, top, right, bottom);
        			mRectList.add (rect);
    			}
        	}	
    	}
   
	}
	
	private void splitBitmap (int w, int h)
	{
		Drawable drawable = (mDrawable == null) ? null : mDrawable.get();
		if (drawable == null)
		{
			mIsDrawDone = true;
			return;
		}
		
		Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
		
		if (bm == null || bm.getWidth() == 0)
			return;
		Bitmap source = bm;
		// Scaled and center-cropped to the canvas size, so each cell maps to valid pixels.
		bm = Utils.getScaleCroppedBitmap (bm, w, h);
		
		// split bitmap
		for (int i=0; i<mRectList.size(); i++)
    	{
			mBitmaps.add (new SplitedBitmap(bm, mRectList.get(i), mInitRect));
    	}  
		
		if (bm != source)
			bm.recycle();
	}
	
	@Override
	public synchronized void render (Canvas canvas)
	{
		if (mBitmaps == null)
			return;
		
		int done_cnt = 0;
		for (int i=0; i<mBitmaps.size(); i++)
		{
			SplitedBitmap sBitmap = mBitmaps.get(i);
			
			// Arguments are evaluated left to right, so getPaint computes alpha from the position
			// that getRect has just moved to.
			canvas.drawBitmap (sBitmap.getBitmap(), null, sBitmap.getRect(), sBitmap.getPaint());
			if (!sBitmap.isNeedUpdate())
				done_cnt++;
		}
		
		if (done_cnt >= mBitmaps.size())
			mIsDrawDone = true;
		else
			mIsDrawDone = false;
			
	}
	
	@Override
	public synchronized void release()
	{
		if (mBitmaps != null)
		{
			for (int i=0; i<mBitmaps.size(); i++)
			{
				SplitedBitmap bmObj = mBitmaps.get(i);
				bmObj.release();
			}
			mBitmaps.clear();
			mBitmaps = null;
		}
		
		if (mRectList != null)
		{
			mRectList.clear();
		}
	}
	
	@Override
	public boolean isDone() 
	{
		return mIsDrawDone;
	}
		
	class SplitedBitmap
	{
		Rect targetRect;
		Rect initRect;
		Bitmap bitmap;
		int alpha = 0;
		long distance;
		/**
		 * Replaced in the constructor by a random start value of 20 to 59 px.
		 */
		int step = 30;
		boolean isUpdated = false;
		Paint paint; 
		boolean isFirstTime = true;
		
		public SplitedBitmap (Bitmap bm, Rect targetRect, Rect initRect)
		{
			this.targetRect = targetRect;
			this.initRect = initRect;
			bitmap = Bitmap.createBitmap(bm, targetRect.left, targetRect.top, targetRect.width(), targetRect.height());
			distance = Utils.getDistance (initRect, targetRect);
			
			// randomize step
			step = new Random().nextInt(40);
			step += 20;
			
			paint = new Paint();
		}
		
		public Rect getRect()
		{
			if (isFirstTime)
			{
				isFirstTime = false;
				return initRect;
			}
			
			// scale step by remaining distance
			long currentDistance = Utils.getDistance (initRect, targetRect);
			// The step is rescaled from its own previous value on every frame. At the first move
			// the remaining distance equals the total, so a step of 40 becomes 80. When the total
			// distance is 0, 0/0 gives NaN, which rounds to 0 and is then clamped to 10.
			step = Math.round((float)currentDistance/distance * step * 2);
			if (step < 10)
				step = 10;	
			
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
			// While the tile is moving, alpha is the covered fraction times 255/1.5, so it never
			// passes 170. For example, distance 300 with 150 left gives 85. After arrival, alpha
			// rises by 10 per call until it is capped at 255.
			long currentDistance = Utils.getDistance (initRect, targetRect);
			if (currentDistance != 0)
				alpha = Math.round(((float)(distance-currentDistance)/distance) *255 / 1.5f);
			else
				alpha += 10;
			
			if (alpha > 255)
			{
				alpha = 255;
			}
			
			paint.setAlpha (alpha);
			
			return paint;
		}
		
		public boolean isNeedUpdate()
		{
			// A tile stays unfinished until it is at its cell and fully opaque, so the fade
			// continues after the movement stops.
			if (initRect.left != targetRect.left || initRect.top != targetRect.top || alpha != 255)
				return true;
			else
				return false;
		}
		
		public void release()
		{
			// Skips a bitmap that has already been recycled.
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
				bitmap = null;
			}
			targetRect = null;
			initRect = null;
		}
	}
}
