/*
 * Draws a full grey ring and over it an arc proportional to the stored progress, from the top
 * clockwise; setProgress stores the value and requests a redraw.
 */
package com.ixleria.gaokao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环下载进度，0-100，超出范围的值取边界
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// For example 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		// The stroke is a tenth of the shorter side and the oval is inset by half of it so the
		// ring is not clipped: a 100 by 100 view gets stroke 10 and oval 5 to 95.
		oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x2B, 0x7B, 0xD6));
		// -90 is the top; progress 25 sweeps 360 * 25 / 100 = 90 degrees, a quarter ring.
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}
}
