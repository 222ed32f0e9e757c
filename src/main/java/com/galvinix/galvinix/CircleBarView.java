/*
 * Draws a square signal gauge: a light ring whose left half fills with strength and right half
 * with quality, both starting from the bottom, with ten tick marks around it. Colors depend on
 * whether lock is nonzero. Callers push new values through setSignal, which stores them and
 * redraws. onSizeChanged fixes the square size that onDraw uses.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CircleBarView extends View {
	
	private static final String TAG = "CircleBarView";
	private int vWidth;
	private int vHeight;
	private float circleCenter;
	private float compassRadiu;
	private float tickHeight;
	private float textHeight;
	private Paint circlePaint;
	private Paint tickPaint;
	private TextPaint textPaint;
	private Paint arcPaint;
	private int strength = 0;
	private int quality = 0;
	private int lock = 0;

	public CircleBarView(Context context) {
		super(context);
		initPaint(context);
	}

	public CircleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	private void initPaint(Context context) {
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		circlePaint.setColor(0xFF000000);
		circlePaint.setStyle(Paint.Style.FILL);

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(0xFF000000);
		tickPaint.setStrokeWidth(10);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(20f);

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		arcPaint.setStrokeWidth(40f);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(0xFF888888);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Uses the smaller side for both dimensions and writes it back into the layout params, so
		// the view becomes square. Zero sizes go to the superclass untouched.
		if (w > 0 && h > 0) {
			vWidth = vHeight = Math.min(w, h);
			circleCenter = vWidth / 2;
			compassRadiu = circleCenter * 11f / 12f;
			tickHeight = 1f / 12f * compassRadiu;
			textHeight = textPaint.descent() - textPaint.ascent();

			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = lp.width = vWidth;
			setLayoutParams(lp);

		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The inset of 20 px is half the 40 px arc stroke, so the stroke's outer edge reaches the
		// view edge.
		RectF r = new RectF(20, 20, vWidth - 20, vWidth - 20);
		
		/* Background ring */
		arcPaint.setColor(Color.rgb(240, 255, 255));
		canvas.drawArc(r, 90, 180, false, arcPaint);
		canvas.drawArc(r, 90, -180, false, arcPaint);
		
		if (lock != 0)
			arcPaint.setColor(0xFF00FF00);
		else
			arcPaint.setColor(Color.rgb(255, 97, 0));
		// The sweep uses integer math: strength 50 gives 90 degrees, 33 gives 59, and 100 reaches
		// the top along the left side.
		canvas.drawArc(r, 90, strength * 180/100, false, arcPaint);
		if (lock != 0)
			arcPaint.setColor(0xFFFFFF00);
		else
			arcPaint.setColor(Color.rgb(128, 42, 42));
		// A negative sweep runs counterclockwise, up the right side.
		canvas.drawArc(r, 90, quality * -180/100, false, arcPaint);
		
		// Only every 36th degree draws, giving ten ticks 40 px long from the outer edge inward.
		for (int i = 0; i < 360; i++) {
			canvas.save();
			canvas.translate(circleCenter, circleCenter);
			canvas.rotate(i);
			if (i % 36 == 0) {
				canvas.drawLine(0,-circleCenter,0,-circleCenter+40f, tickPaint);
			}
			canvas.restore();
		}
	}
	
	/**
	 * Calls invalidate, so it must run on the UI thread.
	 */
	public void setSignal(int s, int q, int l)
	{
		strength = s;
		quality = q;
		lock = l;
		invalidate();
	}
	
	/**
	 * True only for a lock value of 1, while onDraw treats any nonzero lock as locked.
	 */
	public boolean getLock()
	{
		return (lock == 1);
	}
}
