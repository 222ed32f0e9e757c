/*
 * Draws a square compass dial that turns with the device heading, plus a red arrow toward a
 * satellite and its elevation and polarization angles. setLocation and setSatPosition both
 * recompute bearing (satAngle), polarization (satP) and elevation (satE) from the observer
 * position and the satellite longitude, so they work in either order. setNavPos changes only the
 * dial rotation. onDraw paints the fixed disc, cross and text first, then rotates the canvas for
 * the dial and arrow.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class CompassView extends View {
	
	private static final String TAG = "CompassView";
	private int vSize;
	private float circleCenter;
	private float compassRadiu;
	private float tickHeight;
	
	private float textHeight;
	private Paint circlePaint;
	private Paint tickPaint;
	private TextPaint textPaint;
	private TextPaint textPaint2;
	private TextPaint textPaint3;
	
	private Paint arcPaint;
	private Paint crossPaint;
	private Paint tickPaint2;
	
	/**
	 * Stays -1 until a bearing is computed, which keeps both the arrow and the angle text hidden.
	 */
	private double satAngle = -1;
	private double latitude = 0;
	private double longitude = 0;
	private double satLongitude = 0;
	private float nav_pos = 0;
	private double satP = -1;
	private double satE = -1;

	public CompassView(Context context) {
		super(context);
		initPaint(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	private void initPaint(Context context) {
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		circlePaint.setColor(0xFF000000);
		circlePaint.setStyle(Paint.Style.FILL);

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(0xFF888888);
		tickPaint.setStrokeWidth(3);
		
		tickPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint2.setColor(0xFFFF0000);
		tickPaint2.setStrokeWidth(10);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(30f);
		
		textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint2.setColor(0xFFFFFFFF);
		textPaint2.setTextSize(60f);
		
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStrokeWidth(20f);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(0xFF888888);
		
		textPaint3 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint3.setColor(0xFFFFFFFF);
		textPaint3.setTextSize(50f);
		
		crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		crossPaint.setColor(0xFFFFFFFF);
		crossPaint.setStrokeWidth(4);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Takes the shorter side as the size. For a size of 600, the center is 300, the radius 275
		// and a tick about 22.9.
		if (w > 0 && h > 0) {
			vSize = Math.min(w, h);

			circleCenter = vSize / 2;
			compassRadiu = circleCenter * 11f / 12f;
			tickHeight = 1f / 12f * compassRadiu;
			textHeight = textPaint.descent() - textPaint.ascent();

			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = lp.width = vSize;
			setLayoutParams(lp);

		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public void setSatPosition(double longitude) {
		satLongitude = longitude;
		Log.e(TAG, "satLongitude " + satLongitude);
		// A location of exactly 0,0 counts as not set. The satellite longitude is kept, and the
		// angles wait for setLocation.
		if (this.longitude == 0 && latitude == 0)
			return;
		// This gives the bearing from the longitude difference and the latitude. In the northern
		// hemisphere the result is measured from south (180 minus the angle), in the southern from
		// north, kept within 0..360.
		double satAngle = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(longitude - this.longitude)) / Math.sin(Math.toRadians(latitude))));
		// For latitude 45, longitude 0 and satellite 10, the inner angle is about 14.0, giving a
		// bearing of 166.0. At latitude -30 it is about -19.4, giving 379.4 % 360 = 19.4.
		if (latitude > 0)
			this.satAngle = 180 - satAngle;
		else
			this.satAngle = (360 - satAngle) % 360;
		
		// In the latitude 45 case, atan(sin 10° / tan 45°) gives about 9.85.
		satP = Math.toDegrees(Math.atan(Math.sin(Math.toRadians(longitude - this.longitude)) / Math.tan(Math.toRadians(latitude))));
		
		// There, cos 10° · cos 45° is about 0.696, so this is atan(0.546 / sqrt(1 - 0.485)), about
		// 37.3 degrees.
		satE = Math.toDegrees(Math.atan((Math.cos(Math.toRadians(longitude - this.longitude)) * Math.cos(Math.toRadians(latitude)) - 0.15)/Math.sqrt(1-Math.pow(Math.cos(Math.toRadians(longitude - this.longitude)) * Math.cos(Math.toRadians(latitude)), 2))));
		
		Log.w(TAG, "P " + satP + "E " + satE);
		invalidate();
	}
	
	public void setLocation(double longitude, double latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		Log.e(TAG, "setLocation satLongitude " + satLongitude + " longitude " + this.longitude + " latitude " + this.latitude);
		// Same formulas as setSatPosition but without the 0,0 check, so they run on every call,
		// using satLongitude even while it is still 0.
		double satAngle = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(satLongitude - this.longitude)) / Math.sin(Math.toRadians(this.latitude))));
		if (this.latitude > 0)
			this.satAngle = 180 - satAngle;
		else
			this.satAngle = (360 - satAngle) % 360;
		
		satP = Math.toDegrees(Math.atan(Math.sin(Math.toRadians(satLongitude - this.longitude)) / Math.tan(Math.toRadians(this.latitude))));
		
		satE = Math.toDegrees(Math.atan((Math.cos(Math.toRadians(satLongitude - this.longitude)) * Math.cos(Math.toRadians(this.latitude)) - 0.15)/Math.sqrt(1-Math.pow(Math.cos(Math.toRadians(satLongitude - this.longitude)) * Math.cos(Math.toRadians(this.latitude)), 2))));
		
		Log.w(TAG, "P " + satP + "E " + satE);
		invalidate();
	}

	public void setNavPos(float pos)
	{
		// Negated so the dial turns against the heading. postInvalidate lets this be called from
		// threads other than the UI thread.
		nav_pos = -1.0f * pos;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(circleCenter, circleCenter, compassRadiu, circlePaint);
		canvas.drawLine(vSize/4, vSize/2, vSize/4*3, vSize/2, crossPaint);
		canvas.drawLine(vSize/2, vSize/4, vSize/2, vSize/4*3, crossPaint);
		// The angle text needs satAngle above 0, while the arrow below needs it only at 0 or more.
		if (satAngle > 0) {
			textPaint3.setTextSize(50f);
			canvas.drawText(getResources().getString(R.string.strElevation), compassRadiu/2 -20, circleCenter-30, textPaint3);
			canvas.drawText(getResources().getString(R.string.strPolagizing), compassRadiu/2 -20, circleCenter+60, textPaint3);
			textPaint3.setTextSize(70f);
			canvas.drawText(String.format("%.2f", satE), compassRadiu+70, circleCenter-30, textPaint3);
			double tmpP = satP;
			String tmpDir = null;
			// A positive satP shows the left label; otherwise the right label shows the magnitude,
			// so -9.85 prints as right 9.85.
			if (satP > 0)
				tmpDir = getResources().getString(R.string.strLeft);
			else {
				tmpDir = getResources().getString(R.string.strRight);
				tmpP = -satP;
			}
			canvas.drawText(String.format("%s%.2f", tmpDir, tmpP), compassRadiu+70, circleCenter+70, textPaint3);
		}
		canvas.rotate(nav_pos,getWidth()/2,getHeight()/2);
		int resDir[] = new int[]{R.string.strNorth, R.string.strEast, R.string.strSouth, R.string.strWest};
		for (int i = 0; i < 360; i++) {
			canvas.save();
			canvas.translate(circleCenter, circleCenter);
			canvas.rotate(i);
			// Each degree gets one pass. Multiples of 90 get a direction label indexed by i/90,
			// multiples of 5 a longer tick and the rest a short one. Multiples of 15 that are not
			// multiples of 90 also get their number.
			if (i % 90 == 0) {
				String str = getResources().getString(resDir[i/90]);
				float textWidth = textPaint2.measureText(str);

				drawText2(canvas, str, textWidth);
			} else if (i % 5 == 0) {
				canvas.drawLine(0, -compassRadiu, 0,
						-compassRadiu + tickHeight * 1.5f, tickPaint);
			} else {
				canvas.drawLine(0, -compassRadiu, 0,
						-compassRadiu + tickHeight, tickPaint);
			}
			if (i % 15 == 0 && i % 90 != 0) {
				String str = Integer.toString(i);
				float textWidth = textPaint.measureText(str);
				drawText(canvas, str, textWidth);
			}
			canvas.restore();
		}
		// The arrow is drawn in the rotated frame, so its bearing counts from the dial's north
		// label.
		if (satAngle < 0)
			return;
		canvas.save();
		canvas.translate(circleCenter, circleCenter);
		canvas.rotate((float)satAngle);
		canvas.drawLine(0,-compassRadiu,0,0, tickPaint2);
		canvas.drawLine(0,-compassRadiu,-20,-compassRadiu+30f, tickPaint2);
		canvas.drawLine(0,-compassRadiu,20f,-compassRadiu+30f, tickPaint2);
		canvas.restore();
	}

	/**
	 * The baseline sits one text height below the tick's inner end, in the translated and rotated
	 * frame of the current degree.
	 */
	private void drawText(Canvas canvas, String text, float textWidth) {
		canvas.drawText(text, -textWidth / 2,
				-compassRadiu + tickHeight + textHeight, textPaint);
	}
	
	/**
	 * Same placement as drawText but 40 px further in, for the larger direction labels.
	 */
	private void drawText2(Canvas canvas, String text, float textWidth) {
		canvas.drawText(text, -textWidth / 2,
				-compassRadiu + tickHeight + textHeight + 40f, textPaint2);
	}
}
