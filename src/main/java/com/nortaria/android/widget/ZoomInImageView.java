/*
 * ImageView whose touch events always go on to the standard ImageView handling. While the view is
 * clickable, a press first reads the view's position in its window.
 */
package com.nortaria.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomInImageView extends ImageView {
	float mScaleFactor = 1.0f;

	public ZoomInImageView(Context context) {
		super(context);
	}

	public ZoomInImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomInImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(this.isClickable()) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					// Filled by getLocationInWindow with x then y, in window coordinates.
					int location[] = new int[2];
	                getLocationInWindow(location);
	                
					break;
			}
		
		}
	
		// Passing the event on keeps the default click and press handling working.
		return super.onTouchEvent(event);
	}
	
	private void expand() {
		

		
	}
	private void shrink() {
		
		
	}
}
