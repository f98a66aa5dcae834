/*
 * Assembles a drawable from grid tiles that start at shuffled positions within their own row and
 * slide horizontally into place. setBaseGrid fills the target list row by row and, for each row,
 * appends a shuffled copy of that row, so the two lists align index by index with a shared top.
 * Each render call moves every tile one step, and isDone turns true once all tiles sit on their
 * targets.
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

public class HorizontalRandomSplitRenderer extends Renderer {

	boolean isDrawDone = false;
	Drawable drawable;
	int matrix_size;
	private ArrayList<Rect> grid = new ArrayList<Rect>();
	private ArrayList<Rect> gridShuffled = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> bitmaps = new ArrayList<SplitedBitmap>();
	
	public HorizontalRandomSplitRenderer(Drawable drawable, Canvas canvas, int matrix_size) {
		super(drawable, canvas, matrix_size);
		this.drawable = drawable;
		this.matrix_size = matrix_size;
		
		init(canvas.getWidth(), canvas.getHeight());
	}
	
	private void init(int w, int h) {
		setBaseGrid(w, h);
		splitBitmap(w, h);
	}
	
	@Override
	public synchronized void render(Canvas canvas) {
		if( bitmaps != null ) {
			int done_cnt = 0;
			for(int i=0; i<bitmaps.size(); i++) {
				SplitedBitmap sBitmap = bitmaps.get(i);
				// getRect moves the tile. Its first call returns the start rectangle unmoved, so
				// the first frame shows the shuffled layout.
				canvas.drawBitmap(sBitmap.getBitmap(), null, sBitmap.getRect(), sBitmap.getPaint());
				if( !sBitmap.isNeedUpdate() ) {
					done_cnt++;
				}
			}

			if( done_cnt >= bitmaps.size() ) {
				isDrawDone = true;
			} else {
				isDrawDone = false;
			}
		}
	}
	
	@Override
	public synchronized void release() {
		if( bitmaps != null ) {
			for(int i=0; i<bitmaps.size(); i++) {
				bitmaps.get(i).release();
			}
			bitmaps.clear();
			bitmaps = null;
		}
	}
	
	public boolean isDone() {
		return isDrawDone;
	}
	
	private void setBaseGrid(int w, int h) {
		grid.clear();
		
		int columns_cnt = w/matrix_size;
		int rows_cnt = h/matrix_size;
		
		int column_size = (int) Math.ceil(w/(float)columns_cnt);
		int row_size = (int) Math.ceil(h/(float)rows_cnt);
		
		for(int j=0; j < rows_cnt; j++) {
			ArrayList<Rect> rowGrid = new ArrayList<Rect>();
			for(int i=0; i < columns_cnt; i++) {
				int left = i*column_size; 
				int right = i*column_size+column_size;
				if( right > w ) {
					right = w;
				}
				
				int top = j*row_size;
				int bottom = j*row_size+row_size;
				if( bottom > h ) {
					bottom = h;
				}
				
				if( (right-left) > 0 && (bottom-top) > 0 ) {
					Rect rect = new Rect(left, top, right, bottom);
					rowGrid.add(rect);
				}
			}
			// The same Rect objects end up in both lists, which is why SplitedBitmap never mutates
			// them.
			grid.addAll(rowGrid);
			
			/* row shuffle */
			Collections.shuffle(rowGrid);
			gridShuffled.addAll(rowGrid);
		}
	}
	
	private void splitBitmap(int w, int h) {
		if (drawable == null) {
			isDrawDone = true;
		} else {
			Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
			if (bm == null || bm.getWidth() == 0) {
				return ; // Can't load the original bitmap ?
			}
			Bitmap source = bm;
			bm = Utils.getScaleCroppedBitmap(bm, w, h);
			
			for(int i = 0; i < grid.size(); i++) {
				// Target i and start i come from the same row because both lists were filled row
				// by row with equal counts.
				bitmaps.add(new SplitedBitmap(bm, grid.get(i), gridShuffled.get(i)));
			}
			
			if (bm != source)
				bm.recycle();
		}
	}
	
	class SplitedBitmap {
		int alpha = 0;
		int step = 50;
		boolean isUpdated = false;
		boolean isFirstTime = true;
		
		Rect targetRect;
		Rect initRect;
		Bitmap bitmap;
		
		public SplitedBitmap(Bitmap bm, Rect targetRect, Rect initRect) {
			this.targetRect = targetRect;
			this.initRect = initRect;
			
			bitmap = Bitmap.createBitmap(bm, 
										targetRect.left, 
										targetRect.top, 
										targetRect.width(), 
										targetRect.height());
		}
		
		public Rect getRect() {
			if (isFirstTime) {
				isFirstTime = false;
				return initRect;
			}
			
			int left, top;
			
			// Moves by 50 toward the target, or snaps once closer than 50. For example, start 120
			// and target 0 give 70, 20, then 0. Within a row the tops already match, so only x
			// changes.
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
			// A new Rect is built instead of offsetting the old one, which is shared with grid or
			// gridShuffled.
			initRect = new Rect(left, top, left + targetRect.width(), top + targetRect.height());
			return initRect;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public Paint getPaint() {
			// A null paint draws the tile fully opaque, so this renderer does not fade.
			return null;
		}
		
		public boolean isNeedUpdate() {
			// This compares the position last returned by getRect with the target, so it must be
			// read after getRect in the same frame.
			return !((initRect.left == targetRect.left) &&
					 (initRect.top == targetRect.top));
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
