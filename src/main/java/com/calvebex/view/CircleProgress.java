/*
 * A circular progress view that measures progress as an angle of 0 to 360 degrees, drawn clockwise
 * from the top. It paints a filled inner circle, a full background rim, a progress arc and an
 * optional marker dot with a halo. Progress comes from XML attributes, from setProgress, or from
 * touches on the rim, which set the angle at once and report fromUser true. A nonzero duration
 * starts a ViewThread that steps currentAngle toward targetAngle and posts redraws and listener
 * calls through mHandler. circleRect must be recomputed by setDrawRect once the real size is
 * known, before onDraw uses it.
 */
package com.calvebex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class CircleProgress extends View {

	/**
	 * Degrees, not percent; setProgress and the constructor clamp it to 0..360, and a touch stores
	 * the touch angle, which also falls in 0..360.
	 */
	private float progress = 0; //0-360
	private int smooth = 5;
	private int updateInterval = 1000;
	private float touchableRimMargin = 20.0f; //像素
	private CircleProgressListener listener;
	private float rimWidth = 50.0f; //像素
	/**
	 * targetAngle is where the animation heads and currentAngle is what onDraw sweeps. startAngle
	 * of -90 puts zero at the top, because Android canvas angles start at three o'clock and grow
	 * clockwise.
	 */
	private float targetAngle = 0; //顺时针
	private float startAngle = -90; //顺时针
	private float currentAngle = 0; //顺时针
	private RectF circleRect;
	/**
	 * The default inner colour and the default focused colour both have alpha 0, so the inner
	 * circle, and the arc while dragging, are invisible unless set.
	 */
	private int circleColor = 0x00FFFFFF;
	private int rimColor = 0x77999999;
	private int progressColorFocused = 0x00000000;
	private int progressColor = 0xFFFF0000;
	private boolean displayBar = false;
	private boolean needsRedraw = true;
	/**
	 * Multiplies rimWidth for the halo radius; setDrawRect insets the circle by the same amount
	 * when displayBar is on, so the halo stays inside the view.
	 */
	private float barBlurRate = 4;
	private Paint paintRim;
	private Paint paintProgress;
	private Paint paintProgessFocused;
	private Paint paintInside;

	private Paint paintBarSmall;
	private Paint paintBarBlur;
	private Vibrator mVibrator;
	private boolean mVibrateOnScroll = true;

	private float centerX;
	private float centerY;
	private float radius;
	private boolean isAttachedView = true;
	private boolean isPaused = false;
	private boolean onDragging = false;

	/**
	 * Bound to the Looper of the thread that builds the view; ViewThread posts invalidate and
	 * listener calls through it so they run there.
	 */
	Handler mHandler = new Handler();//更新UI线程

	public CircleProgress(Context context) {
		super(context);
		init(context);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only attributes actually present are visited, so every other field keeps its default.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CircleProgress);
		int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.CircleProgress_progressColor) {
				this.progressColor = a.getColor(attr, this.progressColor);
			}else if (attr == R.styleable.CircleProgress_circleColor) {
				this.circleColor = a.getColor(attr, this.circleColor);
			}else if (attr == R.styleable.CircleProgress_rimColor) {
				this.rimColor = a.getColor(attr, this.rimColor);
			}else if (attr == R.styleable.CircleProgress_progressColorFocused) {
				this.progressColorFocused = a.getColor(attr, this.progressColorFocused);
			}else if (attr == R.styleable.CircleProgress_rimWidth) {
				this.rimWidth = a.getDimension(attr, this.rimWidth);
			}else if (attr == R.styleable.CircleProgress_touchableRimMargin) {
				this.touchableRimMargin = a.getDimension(attr, this.touchableRimMargin);
			}else if (attr == R.styleable.CircleProgress_smooth) {
				this.smooth = a.getInteger(attr, this.smooth);
			}else if (attr == R.styleable.CircleProgress_progress) {
				this.progress = a.getFloat(attr, this.progress);
			}else if (attr == R.styleable.CircleProgress_updateInterval) {
				this.updateInterval = a.getInteger(attr, this.updateInterval);
			}else if (attr == R.styleable.CircleProgress_displayBar) {
				this.displayBar = a.getBoolean(attr, this.displayBar);
			}
		}
		a.recycle();


		if (this.smooth < 1)
			this.smooth = 1;
		if (this.progress > 360f)
			this.progress = 360;
		// Zero duration sets currentAngle and targetAngle directly without starting a thread; it
		// runs before init, but this path only posts an invalidate and touches no paint.
		if (this.progress > 0)
			this.setProgress(0,this.progress,0l);
		if (this.updateInterval < 1)
			this.updateInterval = 1;

		// Runs after the attributes are read so the paints take the XML colours and widths.
		init(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setDrawRect(w, h);
	}
	
	/**
	 * Centres a square in the view and insets it by half the stroke so the rim fits. Example:
	 * w=300, h=200, no padding, rimWidth 50, no bar: ow=100, left=right=50, f=25, rect
	 * (75,25,225,175), radius 75.
	 */
	private void setDrawRect(int w ,int h ) {
		int min = Math.min(w, h);
		int ow = w - min; // 得到宽或高中较长长度与较短长度的差值
		int oh = h - min;
		int top = this.getPaddingTop() + oh / 2;
		int bottom = this.getPaddingBottom() + oh / 2;
		int left = this.getPaddingLeft() + ow / 2;
		int right = this.getPaddingRight() + ow / 2;
		float f = (this.displayBar ? this.rimWidth * this.barBlurRate : this.rimWidth / 2f);

		circleRect = new RectF(left+ f, top + f, w - right-f, h- bottom- f);
		centerX = circleRect.centerX();
		centerY = circleRect.centerY();
		radius = circleRect.width() / 2;
	}
	
	private void init(Context context) {
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// Width and height are still zero inside the constructor, so this only gives circleRect a
		// value; onSizeChanged supplies the real one.
		setDrawRect(this.getWidth(),this.getHeight());

		//进度实心条
		paintProgress = new Paint();
		paintProgress.setColor(this.progressColor);
		paintProgress.setAlpha(Color.alpha(this.progressColor));
		paintProgress.setStyle(Paint.Style.STROKE);
		paintProgress.setStrokeWidth(this.rimWidth);
		paintProgress.setAntiAlias(true); // 设置画笔为抗锯齿

		//进度背景条
		paintRim = new Paint();
		paintRim.setColor(this.rimColor);
		paintRim.setStyle(Paint.Style.STROKE);
		paintRim.setStrokeWidth(this.rimWidth);
		paintRim.setAntiAlias(true); // 设置画笔为抗锯齿

		//中间实心圆
		paintInside = new Paint();
		paintInside.setColor(this.circleColor);
		paintInside.setStyle(Paint.Style.FILL);
		paintInside.setAntiAlias(true); // 设置画笔为抗锯齿

		paintProgessFocused = new Paint();
		paintProgessFocused.setColor(this.progressColorFocused);
		paintProgessFocused.setStyle(Paint.Style.STROKE);
		paintProgessFocused.setStrokeWidth(this.rimWidth);
		paintProgessFocused.setAntiAlias(true); // 设置画笔为抗锯齿

		//小点
		paintBarSmall = new Paint();
		paintBarSmall.setColor(this.progressColor);
		paintBarSmall.setAntiAlias(true); // 设置画笔为抗锯齿

		//小点模糊效果
		paintBarBlur = new Paint();
		paintBarBlur.setColor(this.progressColor);
		// A fixed alpha of 80 out of 255 for the halo, replacing the alpha of progressColor.
		paintBarBlur.setAlpha(80);
		paintBarBlur.setAntiAlias(true); // 设置画笔为抗锯齿

		currentAngle = targetAngle;
		needsRedraw = true;
	}

	/**
	 * Only handles touches when clickable. DOWN and MOVE return early without reaching super, and
	 * a false from DOWN means the rest of that gesture is not delivered. UP clears onDragging so
	 * onDraw goes back to the normal progress paint.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (this.isClickable()) {

			switch (MotionEventCompat.getActionMasked(event)) {

				case MotionEvent.ACTION_DOWN:
					return checkTouchOnRim(event.getX(), event.getY());

				case MotionEvent.ACTION_MOVE:
					return checkTouchOnRim(event.getX(), event.getY());

				case MotionEvent.ACTION_UP:
					onDragging = false;
					invalidate();
					break;

				case MotionEvent.ACTION_CANCEL:
					break;
			}
			result = super.onTouchEvent(event);
		}

		return result;
	}

	private int getRadiusInside() {
		return getRadius() - (int) rimWidth;
	}

	private int getRadius() {
		return (int) circleRect.width() / 2;
	}

	/**
	 * Accepts distances from the inner radius minus the margin to the outer radius plus the
	 * margin. Example: radius 75, rimWidth 50, margin 20 gives a band of 5 to 95 px from the
	 * centre.
	 */
	private boolean checkTouchOnRim(float x, float y) {
		float dx = x - centerX;
		float dy = y - centerY;
		int radius = (int) Math.sqrt(dx * dx + dy * dy);

		if (radius < getRadiusInside() - touchableRimMargin || radius > getRadius() + touchableRimMargin) {
			onDragging = false;
		} else {

			onDragging = true;
			// Screen y grows downward, so atan2 grows clockwise; the int cast drops fractions.
			// Touching straight left gives 180, and 180 - (-90) = 270.
			float mT =(int) Math.toDegrees(Math.atan2( y-centerY,x - centerX));
			//get angle between 0 and 360
            targetAngle = mT - this.startAngle;

			if (targetAngle < 0f)
				targetAngle += 360f;
			// No animation for touches. A running ViewThread idles while onDragging is set, and
			// once released it finds the two angles equal and ends.
			currentAngle = targetAngle;
			this.progress = targetAngle;
			if(listener!=null)
				listener.onProgressChanged((int)(currentAngle/360*360), true);
			needsRedraw = true;
			invalidate();
		}
		return onDragging;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		isAttachedView = true;
		// The size may already be known when the view is attached again, so the rect is rebuilt
		// here.
		setDrawRect(this.getWidth(),this.getHeight());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Joins the animation thread before the view detaches, so no redraw runs after detaching.
		stopDrawing();
		isAttachedView = false;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Reuses a live, running thread, otherwise starts a new one, then fits the step size to the
	 * duration. Example: 90 degrees over 3000 ms gives 3000/150=20 steps of 4.5; that is over
	 * 0.43, so the interval becomes round(150*0.43/4.5)=14 ms at 0.43 per step, about 2930 ms in
	 * all. With no duration, or a gap of 0.2 or less, speed stays 0.2 and the interval is left as
	 * it was.
	 */
	private synchronized void startDrawing(Long duration) {
		if (!isAttachedView) {
			this.stopDrawing();
		} else {
			if ( viewThread == null || !viewThread.isAlive() || !viewThread.isRunning ) {
				viewThread = new ViewThread(this);
				viewThread.setPriority(Thread.MIN_PRIORITY);
				viewThread.start();
			}else{
				viewThread.duration = duration;
			}
			float angle = Math.abs(this.targetAngle - this.currentAngle);
			viewThread.remainTime = duration;
			viewThread.speed =  0.2f;
		    if(viewThread.remainTime>0 && angle>viewThread.speed ){
				viewThread.redrawInterval = 150l;
                viewThread.speed = angle / (viewThread.remainTime/viewThread.redrawInterval );
				if(viewThread.speed>0.43){
					viewThread.redrawInterval = Math.round(viewThread.redrawInterval*0.43/viewThread.speed);
					viewThread.speed = 0.43f;
				}
				else if(viewThread.speed<0.2f){
					viewThread.redrawInterval = Math.round(viewThread.redrawInterval*0.2/viewThread.speed);
					viewThread.speed = 0.2f;
				}
            }
		}
	}
	
	/**
	 * Clears isRunning and blocks until run returns, which can take up to one sleep of the loop.
	 * viewThread is cleared even if the join is interrupted.
	 */
	public void stopDrawing() {
		if (viewThread != null) {
			try {
				viewThread.isRunning = false;
				viewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			viewThread = null;
		}
	}
	
	ViewThread viewThread;
	/**
	 * An inner class, so it reads and writes the view's angle and flag fields directly; view is
	 * kept only to call invalidate.
	 */
	class ViewThread extends Thread {
		Long remainTime = 0l;
		Long redrawInterval = (Long) 30l;
		Long duration = 0l;
		float speed = 0.17f;
		boolean isRunning = true;
		CircleProgress view;

		public ViewThread(CircleProgress myView) {
			view = myView;
			isRunning = true;
		}
		public void run() {

			// The loop also ends when pause sets isPaused, and it only advances while needsRedraw
			// is set.
			while (isRunning && !isPaused) {
				if (needsRedraw) {

					if (onDragging) {
						try {
							sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					// Snaps when within one step so the angle cannot overshoot and bounce around
					// the target. Example: 10.3 to 10 with speed 0.43 snaps to 10.
					if (Math.abs(currentAngle - targetAngle) <= speed) {
						currentAngle = targetAngle;
						isRunning = false;
						
						
						needsRedraw = false;
						// stopDrawing joins this thread, so it is posted to the UI thread. Joining
						// from inside the thread itself would wait forever. This final callback
						// reports the target.
						mHandler.post(new Runnable() 
						 {
							public void run()
							{
								stopDrawing();
								if(listener!=null)
									listener.onProgressChanged((int) Math.ceil(targetAngle), false);
							}
					     });
						break;
					}
					if (currentAngle > targetAngle) {
						currentAngle -= speed;
					} else if (currentAngle < targetAngle) {
						currentAngle += speed;
					}

					// Each step reports the rounded-up angle and requests a redraw on the
					// Handler's thread.
					mHandler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.onProgressChanged((int) Math.ceil(currentAngle / 360 * 360), false);
							view.invalidate();
						}
					});
					try {
						if (redrawInterval > 0)
							sleep(redrawInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void interrupt() {

			super.interrupt();
		}


	}
	
	/**
	 * Draws the inner fill out to the inside edge of the stroke (75 - 25 = 50 px for the example
	 * rect), then the full rim, then the arc over it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 画出所有外框
		canvas.drawCircle(circleRect.centerX(), circleRect.centerY(),circleRect.width()/2-this.rimWidth/2,  paintInside);
		canvas.drawArc(circleRect, 360 , 360, false,  paintRim);
		if(this.currentAngle > 0) {
			if(!onDragging)
				canvas.drawArc(circleRect, this.startAngle, currentAngle+0.0001f, false, paintProgress);
			else
				canvas.drawArc(circleRect, this.startAngle, currentAngle+0.0001f, false, paintProgessFocused);
		}
		if (this.displayBar) {
			// Subtracting 90 puts zero at the top, matching startAngle, so the dot sits at the end
			// of the arc.
			float f = this.currentAngle - 90;
			float x = radius * (float) Math.cos(f * Math.PI / 180) + circleRect.centerX(); 
			float y = radius * (float) Math.sin(f * Math.PI / 180) + circleRect.centerY();
			canvas.drawCircle(x, y, this.rimWidth*this.barBlurRate, paintBarBlur);
			canvas.drawCircle(x, y, this.rimWidth*1.5f, paintBarSmall);
		}
	}

	/**
	 * Setting currentAngle first makes the animation run from startprogress instead of from the
	 * angle currently shown.
	 */
	public void setProgress(float startprogress,float progress,Long duration) {
		this.currentAngle = startprogress;
		this.setProgress(progress, duration);
	}

	public void setProgress(float progress,Long duration) {
		if(progress<0)
			progress = 0;
		if(progress>360)
			progress = 360;
		// Cleared first so a running thread stops stepping while the target changes.
		this.needsRedraw = false;
		this.progress = progress;
		// A target of zero jumps straight to zero; with a duration the thread then finds no gap,
		// ends and reports 0.
		if(this.progress==0f){
			this.currentAngle = 0f;
		}
		if(duration.equals(0L)){
			this.targetAngle = progress;
			this.currentAngle = progress;
			mHandler.post(new Runnable() {
				public synchronized void run()
				{
					invalidate();
				}
			});
		}else{
			// Clears a pause so the new thread's loop can run.
			isPaused = false;
			this.targetAngle = progress;
			this.needsRedraw = true;

			startDrawing(duration);
		}
	}
	
	public float getProgress (){
		return this.progress;
	}

	public void setSmooth(int val){
		this.smooth = Math.max(1,val);
	}
	public int getSmooth(){
		return smooth;
	}
	/**
	 * The colour setters update the paint and flag a redraw but do not invalidate, so the change
	 * shows on the next draw.
	 */
	public void setRimColor(int color){
		this.rimColor =  color;
		this.paintRim.setColor(this.rimColor);
		this.needsRedraw = true;
	}

	public int getRimColor(){
		return rimColor;
	}
	
	public void setProgressColor(int color){
		this.progressColor = color;
		this.paintProgress.setColor(this.progressColor);
		this.needsRedraw = true;
	}
	public int getProgressColor(){
		return progressColor;
	}
	public void setCircleColor(int color){
		this.circleColor = color;
		this.paintInside.setColor(this.circleColor);
		this.needsRedraw = true;
	}

	public int getCircleColor(){
		return circleColor;
	}

	/**
	 * Stores pixels truncated to int; the getter divides by the system display density to give dp
	 * back.
	 */
	public void setTouchableRimMargin(int dp){
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		this.touchableRimMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}
	public float getTouchableRimMargin(){
		return this.touchableRimMargin /Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * All three stroke paints and the inset in setDrawRect depend on rimWidth, so each is updated.
	 */
	public void setRimWidth(int dp){
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		this.rimWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
		this.paintProgress.setStrokeWidth(this.rimWidth);
		this.paintRim.setStrokeWidth(this.rimWidth);
		this.paintProgessFocused.setStrokeWidth(this.rimWidth);
		setDrawRect(this.getWidth(),this.getHeight());
		this.needsRedraw = true;
	}
	public float getRimWidth(){
		return this.rimWidth /Resources.getSystem().getDisplayMetrics().density;
	}

	public interface CircleProgressListener {
		/**
		 * percent receives a degree value of 0 to 360 from every caller in this class.
		 */
		void onProgressChanged(int percent, boolean fromUser);
	}

	public void setListener(CircleProgressListener listener){
		this.listener = listener;
	}
	
	/**
	 * Setting isPaused makes the run loop exit, so the join in stopDrawing returns.
	 */
	public void pause() {
		isPaused = true;
		stopDrawing();
	}

	/**
	 * Only clears the flag and starts no thread; the next setProgress with a duration starts one.
	 */
	public void resume() {
		isPaused = false;
	}

}
