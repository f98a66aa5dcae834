/*
 * Fades a drawable in as grid tiles, each rising in alpha at its own random speed. Construction
 * builds tile rectangles column by column from the canvas size and copies each region of a scaled,
 * cropped bitmap into a SplitedBitmap. Each render call draws every tile and advances its alpha.
 * isDone turns true once every stored alpha reaches 255, and release recycles the tile bitmaps and
 * nulls the list.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Random;

/** Renderer By Random Alpha */
public class RandomAlphaRenderer extends Renderer {

	boolean mIsDrawDone = false;
	Drawable mDrawable;
	int mMatrixSize;
	private ArrayList<Rect> mRectList = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> mBitmaps = new ArrayList<SplitedBitmap>();
	
	public RandomAlphaRenderer(Drawable drawable, Canvas canvas, int matrix_size) {
		super(drawable, canvas, matrix_size);
		mDrawable = drawable;
		mMatrixSize = matrix_size;
		
		init(canvas.getWidth(), canvas.getHeight());
	}
	
	private void init(int w, int h) {
		setBaseGrid(w, h);
		splitBitmap(w, h);
	}
	
	/** Setup Rect(Grid) */
	private void setBaseGrid(int w, int h) {
		mRectList.clear();
		
		// A canvas narrower or shorter than mMatrixSize gives zero tiles on that axis and an empty
		// grid, which render reports as done.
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
					mRectList.add(rect);
				}
			}
		}
	}
	
	/** Get Bitmap and split by array of Rect(grid) */
	private void splitBitmap(int w, int h) {
		if (mDrawable == null) {
			mIsDrawDone = true;
		} else {
			Bitmap bitmap = ((BitmapDrawable)mDrawable).getBitmap();
			if (bitmap == null || bitmap.getWidth() == 0) {
				return ; // Can't load the original bitmap ?
			}
			Bitmap source = bitmap;
			bitmap = Utils.getScaleCroppedBitmap(bitmap, w, h);
			
			for(int i = 0; i < mRectList.size(); i++) {
				mBitmaps.add(new SplitedBitmap(bitmap, mRectList.get(i)));
			}
			
			// The tiles have already taken their regions through Bitmap.createBitmap. The scaled
			// bitmap is recycled here unless it is the drawable's own bitmap.
			if (bitmap != source)
				bitmap.recycle();
		}
	}
	
	@Override
	public synchronized void render(Canvas canvas) {
		if( mBitmaps != null ) {
			int done_cnt = 0;
			for(int i=0; i < mBitmaps.size(); i++) {
				SplitedBitmap sBitmap = mBitmaps.get(i);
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
			for(int i=0; i<mBitmaps.size(); i++) {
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
		int step = 0;
		
		Rect rect;
		Bitmap bitmap;
		Paint paint;
		
		public SplitedBitmap(Bitmap bm, Rect rect) {
			this.rect = rect;
			bitmap = Bitmap.createBitmap(bm, 
										rect.left, 
										rect.top, 
										rect.width(), 
										rect.height());
			
			// Each tile's speed is 10 to 19 alpha per frame, so it needs 26 down to 14 frames.
			step = new Random().nextInt(10) + 10;
			paint = new Paint();
		}
		
		public Rect getRect() {
			return rect;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public Paint getPaint() {
			// Draws with the current alpha, then advances it. With step 13, the 20th call draws
			// 247 and stores 255, so isNeedUpdate reports done one frame before the tile is drawn
			// at 255.
			paint.setAlpha(alpha);
			alpha+=step;
			if( alpha > 255 ) {
				alpha = 255;
			}
			return paint;
		}
		
		public boolean isNeedUpdate() {
			return (alpha < 255);
		}
		
		public void release() {
			if( bitmap != null ) {
				bitmap.recycle();
				bitmap = null;
			}

			rect = null;
			paint = null;
		}
	}
}
