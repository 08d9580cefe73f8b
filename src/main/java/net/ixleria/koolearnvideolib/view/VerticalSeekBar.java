/*
 * Draws and handles a SeekBar turned on its side. onMeasure and onSizeChanged swap width and
 * height so the base class lays out horizontally, and onDraw rotates the canvas. onTouchEvent maps
 * the vertical touch to progress and reports it to its own listener.
 */
package net.ixleria.koolearnvideolib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的拖动条：画布转 90 度，底部为 0，顶部为最大值。
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * An overload separate from SeekBar's; onTouchEvent calls this listener's start, change and
	 * stop callbacks.
	 */
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree rotation the track would lie above the view; shifting by the height
		// brings it back so the base drawing fills the view from the bottom up.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getHeight() == 0) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mListener != null) {
					mListener.onStartTrackingTouch(this);
				}
				// 按下的位置也算一次拖动
			case MotionEvent.ACTION_MOVE:
				// Example: max 100, height 200 and a touch at y 50 give round(100*150/200) = 75;
				// touches above or below the view are clamped to max or 0.
				int progress = Math.round(getMax() * (getHeight() - event.getY()) / getHeight());
				setProgress(Math.max(0, Math.min(getMax(), progress)));
				// 旋转后拇指位置要按新进度重新摆放
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				if (mListener != null) {
					mListener.onProgressChanged(this, getProgress(), true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}
}
