/*
 * ImageView that animates its drawable in with a randomly chosen tile renderer before drawing it
 * normally. The first onDraw with a drawable builds the renderer from that canvas and starts
 * ViewThread, which posts invalidate every 50 ms so that each later onDraw renders one frame. When
 * the renderer reports done, stopUpdate joins the thread and releases the renderer, and the view
 * falls back to ImageView drawing; detaching does the same.
 */
package com.calvebex.widget.matriximageview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

public class MatrixImageView extends ImageView {
	private int MATRIX_SIZE = Utils.getPixelSize(getContext(), 10);
	private boolean mThreadisRun = false;

    Handler mHandler = new Handler();

	ViewThread mThread;	
    Renderer mRenderer;
    
    public MatrixImageView(Context context) {
	   super(context);
    }
    
    public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override  
    protected void onDetachedFromWindow() {  
    	stopUpdate();
        super.onDetachedFromWindow();  
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if (getDrawable() == null) {
    		return;
    	}

		// After completion this branch runs on every draw. stopUpdate then finds no thread, and
		// release returns early because the tile list is already null.
		if( (mRenderer != null) && mRenderer.isDone() ) {
			stopUpdate();
			super.onDraw(canvas);    		
		} else {
			if (mRenderer == null) {
				// nextInt(3) + 1 yields 1 to 3, one value per case, so a renderer is always
				// assigned.
				int val = new Random().nextInt(3) + 1;
				switch (val) {
					case 1:
						mRenderer = new SpreadoutRenderer(getDrawable(), canvas, MATRIX_SIZE);
						break;
					case 2:
						mRenderer = new RandomAlphaRenderer(getDrawable(), canvas, MATRIX_SIZE);
						break;
					case 3:
						mRenderer = new RandomSplitRenderer(getDrawable(), canvas, MATRIX_SIZE);
						break;
				}
				// Nothing is drawn on this pass. The first frame comes from the thread's next
				// invalidate.
				startUpdate();
			} else {
				mRenderer.render(canvas);
			}
		}
	}
    
    private void startUpdate() {
        if (mThread == null) {
	    	mThreadisRun = true;
	    	mThread = new ViewThread(); 
            mThread.start();  
        }
    }
    
    private void stopUpdate() {
        if (mThread != null) {
        	mThreadisRun = false;
        	try {
        		// Blocks the UI thread until the loop sees the cleared flag, roughly one 50 ms
        		// sleep at most.
        		mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	mThread = null;
        }
        
        if( mRenderer != null ) {
        	mRenderer.release();
        }
    }
    
    
    class ViewThread extends Thread {   
    	public void run() {
    		while (mThreadisRun) {
    			try {
    				// invalidate is posted through mHandler so it runs on the thread that created
    				// the view, not on this worker.
    				mHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						invalidate();
    					}
    				});
    				sleep(50);
    			} catch (InterruptedException e) {
    				break;
    			}
    		}		
    	}
    }
}
