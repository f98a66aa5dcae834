/*
 * Reveals a drawable as grid tiles that fade in one after another in row-major order. The
 * constructor builds tile rectangles from the canvas size, then copies each region of a scaled,
 * cropped bitmap into a SplitedBitmap whose start alpha depends on its index. Each render call
 * draws every tile and advances its alpha, and isDone turns true once no tile needs an update.
 */
package com.calvebex.widget.matriximageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class AlphaInOrderRenderer extends Renderer {

	boolean isDrawDone = false;
	Drawable drawable;
	int matrix_size;
	private ArrayList<Rect> grid = new ArrayList<Rect>();
	private ArrayList<SplitedBitmap> bitmaps = new ArrayList<SplitedBitmap>();
	
	public AlphaInOrderRenderer(Drawable drawable, Canvas canvas, int matrix_size) {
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
		// bitmaps is null only after release. An empty list, left when the drawable's bitmap is
		// missing, counts as done because 0 >= 0.
		if( bitmaps != null ) {
			int done_cnt = 0;
			for(int i=0; i<bitmaps.size(); i++) {
				SplitedBitmap sBitmap = bitmaps.get(i);
				// getPaint advances the tile's alpha, so each render call is one animation step.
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
		
		// Tiles per axis are the floor of size over matrix_size, and tile size is rounded up to
		// cover the canvas. For example, w=105 with matrix_size=10 gives 10 columns of 11 px, and
		// the last right edge of 110 is clamped to 105.
		int columns_cnt = w/matrix_size;
		int rows_cnt = h/matrix_size;
		
		int column_size = (int) Math.ceil(w/(float)columns_cnt);
		int row_size = (int) Math.ceil(h/(float)rows_cnt);
		
		for(int j=0; j < rows_cnt; j++) {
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
					grid.add(rect);
				}
			}
		}
	}
	
	private void splitBitmap(int w, int h) {
		if (drawable == null) {
			isDrawDone = true;
		} else {
			// The drawable must be a BitmapDrawable, or this cast fails.
			Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
			if (bm == null || bm.getWidth() == 0) {
				return ; // Can't load the original bitmap ?
			}
			Bitmap source = bm;
			bm = Utils.getScaleCroppedBitmap(bm, w, h);
			
			for(int i = 0; i < grid.size(); i++) {
				bitmaps.add(new SplitedBitmap(bm, grid.get(i), i));
			}
			
			if (bm != source)
				bm.recycle();
		}
	}
	
	class SplitedBitmap {
		long alpha = 0;
		final int step = 80;
		
		Rect rect;
		Bitmap bitmap;
		Paint paint;
		
		public SplitedBitmap(Bitmap bm, Rect rect, int seq) {
			this.rect = rect;
			bitmap = Bitmap.createBitmap(bm, 
										rect.left, 
										rect.top, 
										rect.width(), 
										rect.height());
			// The start alpha is delayed by 10 per index, with a step of 80. Tile 3 draws 0, 50,
			// 130, 210, 255. Tile 8 starts at -80, draws 0 twice, and reaches 255 one frame after
			// tile 0.
			alpha = -10 * seq;
			paint = new Paint();
		}
		
		protected void finalize()throws Throwable  
		{  
		    clear();
		    
		    super.finalize();  
		}  
		
		public void clear() {
			if( bitmap != null ) {
				bitmap.recycle();
				bitmap = null;
			}
			
			rect = null;
			paint = null;
		}
		
		public Rect getRect() {
			return rect;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public Paint getPaint() {
			long tmp = alpha;
			if( tmp < 0 ) {
				tmp = 0; 
			} 
			
			if( tmp > 255 ) {
				tmp = 255;
			}
			paint.setAlpha((int)tmp);
			alpha+=step;
			return paint;
		}
		
		public boolean isNeedUpdate() {
			// This is read right after getPaint has advanced alpha, so a tile can count as
			// finished before it is drawn at 255. Tile 0 draws 240, then stores 320.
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
