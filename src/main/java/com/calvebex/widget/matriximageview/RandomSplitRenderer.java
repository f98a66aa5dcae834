/*
 * Assembles a drawable from grid tiles that each start at a randomly chosen cell anywhere in the
 * image, slide toward their own cell and fade in as they close the gap. setBaseGrid builds target
 * cells column by column plus a shuffled copy of the whole list. splitBitmap pairs the two lists
 * index by index into SplitedBitmaps that record their starting distance. Each render call moves
 * and fades every tile once, and isDone turns true only when every tile is in place and fully
 * opaque.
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

/** Renderer By Random Split */
public class RandomSplitRenderer extends Renderer {

	boolean mIsDrawDone = false;
	Drawable mDrawable;
	int mMatrixSize;
	private ArrayList<Rect> mGridList = new ArrayList<Rect>();
	private ArrayList<Rect> mGridListShuffled = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> mBitmaps = new ArrayList<SplitedBitmap>();
	
	public RandomSplitRenderer(Drawable drawable, Canvas canvas, int matrix_size) {
		super(drawable, canvas, matrix_size);
		mDrawable = drawable;
		mMatrixSize = matrix_size;
		
		init(canvas.getWidth(), canvas.getHeight());
	}
	
	private void init(int w, int h) {
		setBaseGrid(w, h);
		splitBitmap(w, h);
	}
	
	private void setBaseGrid(int w, int h) {
		mGridList.clear();
		
		int columns_cnt = w / mMatrixSize;
		int rows_cnt = h / mMatrixSize;
		
		int column_size = (int) Math.ceil(w / (float)columns_cnt);
		int row_size = (int) Math.ceil(h / (float)rows_cnt);
		
		for(int i = 0; i < columns_cnt; i++) {
			for(int j = 0; j < rows_cnt; j++) {
				int left = i * column_size; 
				int right = i * column_size + column_size;
				if( right > w ) {
					right = w;
				}
				
				int top = j * row_size;
				int bottom = j * row_size + row_size;
				if( bottom > h ) {
					bottom = h;
				}
				
				if( (right-left) > 0 && (bottom-top) > 0 ) {
					Rect rect = new Rect(left, top, right, bottom);
					mGridList.add(rect);
				}
			}
		}
		
		mGridListShuffled.addAll(mGridList);
		// Shuffles references to the same Rect objects, so tiles must replace their start
		// rectangle rather than mutate it.
		Collections.shuffle(mGridListShuffled);
	}
	
	private void splitBitmap(int w, int h) {
		if (mDrawable == null) {
			mIsDrawDone = true;
		} else {
			Bitmap bm = ((BitmapDrawable)mDrawable).getBitmap();
			if (bm == null || bm.getWidth() == 0) {
				return ; // Can't load the original bitmap ?
			}
			Bitmap source = bm;
			bm = Utils.getScaleCroppedBitmap(bm, w, h);
			
			for(int i = 0; i < mGridList.size(); i++) {
				mBitmaps.add(new SplitedBitmap(bm, mGridList.get(i), mGridListShuffled.get(i)));
			}
			
			if (bm != source)
				bm.recycle();
		}
	}
	
	@Override
	public synchronized void render(Canvas canvas) {
		if( mBitmaps != null ) {
			int done_cnt = 0;
			for(int i=0; i < mBitmaps.size(); i++) {
				SplitedBitmap sBitmap = mBitmaps.get(i);
				// Arguments are evaluated left to right, so getRect moves the tile before getPaint
				// derives alpha from the new position.
				canvas.drawBitmap(sBitmap.getBitmap(), null, sBitmap.getRect(), sBitmap.getPaint());
				if( !sBitmap.isNeedUpdate() ) {
					done_cnt++;
				}
			}
			
			if( done_cnt >= mBitmaps.size() ) {
				mIsDrawDone = true;
			} else {
				mIsDrawDone = false;
			}
		}
	}
	
	@Override
	public synchronized void release() {
		if( mBitmaps != null ) {
			for(int i=0; i  < mBitmaps.size(); i++) {
				mBitmaps.get(i).release();
			}
			mBitmaps.clear();
			mBitmaps = null;
		}
	}
	
	public boolean isDone() {
		return mIsDrawDone;
	}
	
	class SplitedBitmap {
		int alpha = 0;
		int step = 30;
		boolean isUpdated = false;
		boolean isFirstTime = true;
		
		Rect targetRect;
		Rect initRect;
		Bitmap bitmap;
		long distance;
		Paint paint;
		
		public SplitedBitmap(Bitmap bm, Rect target, Rect init) {
			targetRect = target;
			initRect = init;
			bitmap = Bitmap.createBitmap(bm, 
										targetRect.left, 
										targetRect.top, 
										targetRect.width(), 
										targetRect.height());
			
			// The starting distance from Utils.getDistance is the reference for both step scaling
			// and alpha.
			distance = Utils.getDistance(initRect, targetRect);
			paint = new Paint();
		}
		
		public Rect getRect() {
			if (isFirstTime) {
				isFirstTime = false;
				return initRect;
			}
			
			int left, top;
			
			long currentDistance = Utils.getDistance(initRect, targetRect);
			// step carries over between frames and is rescaled by the remaining share of the
			// distance times 2.5. On the first move the share is 1, so 30 becomes 75. If distance
			// is 0, the ratio is NaN, Math.round gives 0, and the floor below applies.
			step = Math.round(((float)currentDistance/(float)distance) * step * 2.5f);
			// Any step under 10 becomes 5, so the final approach moves in 5 px steps and snaps
			// once within 5.
			if( step < 10 ) {
				step = 5;
			}
			
			// Each axis moves by step or snaps when closer than step, so x and y can finish on
			// different frames.
			if( targetRect.left > initRect.left 
					&& (Math.abs(targetRect.left-initRect.left) >= step)) {
				left = initRect.left + step;
			} else if( targetRect.left < initRect.left 
					&& (Math.abs(targetRect.left-initRect.left) >= step)) {
				left = initRect.left - step;
			} else {
				left = targetRect.left;
			}
			
			if( targetRect.top > initRect.top 
					&& (Math.abs(targetRect.top-initRect.top) >= step)) {
				top = initRect.top + step;
			} else if( targetRect.top < initRect.top 
					&& (Math.abs(targetRect.top-initRect.top) >= step)) {
				top = initRect.top - step;
			} else {
				top = targetRect.top;
			}
			
			initRect = null;
			initRect = new Rect(left, top, left + targetRect.width(), top + targetRect.height());
			return initRect;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public Paint getPaint() {
			long currentDistance = Utils.getDistance(initRect, targetRect);
			if (currentDistance != 0) {
				// While moving, alpha follows the fraction travelled but peaks at 255 / 1.5 = 170.
				// Once in place it rises by 10 per frame, so from 170 it reaches 255 in nine
				// frames.
				alpha = Math.round((float)(distance-currentDistance) / (float)distance * 255 / 1.5f);
			} else {
				alpha += 10;
			}
			
			if( alpha > 255 ) {
				alpha = 255;
			}
			
			paint.setAlpha(alpha);
			return paint;
		}
		
		public boolean isNeedUpdate() {
			// A tile is finished only when both coordinates match and alpha has been clamped to
			// exactly 255.
			return !((initRect.left == targetRect.left) &&
					 (initRect.top == targetRect.top) &&
					 (alpha == 255));
		}
		
		public void release() {
			if( bitmap != null ) {
				bitmap.recycle();
				bitmap = null;
			}

			targetRect = null;
			initRect = null;
		}
	}
}
