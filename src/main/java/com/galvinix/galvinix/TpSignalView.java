/*
 * Draws four signal levels as filled quarter circles around a crosshair inside five concentric
 * rings, with a label and percentage in each corner. Corners are numbered 0 upper left, 1 upper
 * right, 2 lower right, 3 lower left, both for drawing and for touch. onSizeChanged forces the
 * view square and precomputes radius and rings, which onDraw needs before it can run. Callers
 * write labels, signalLevels and highlightIndex directly and then call invalidate, and read the
 * tapped corner with getPosition.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TpSignalView extends View {

    public int  viewSize;
    public float radius;
    public Paint linePaint, fillPaint, outlinePaint;
    public TextPaint textPaint, highlightTextPaint;

    public TpSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }



    /**
     * Four of the paints are white, and the highlighted corner's text differs from the others by
     * color and size.
     */
    public final void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(4);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.YELLOW);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(getResources().getDimension(R.dimen.tp_view_tp_size));
        highlightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        highlightTextPaint.setColor(Color.WHITE);
        highlightTextPaint.setTextSize(getResources().getDimension(R.dimen.tp_view_tp_highlight_size));
    }

    public int getPosition() {
        return position;
    }

    public int position=0;//up left

    /**
     * Percentages from 0 to 100 that scale the radius; "%.0f%%" prints 73.6 as "74%".
     */
    public float[] signalLevels = new float[]{0.0F,0.0F,0.0F,0.0F};
    /**
     * A null label is drawn as a single space.
     */
    public String[] labels = new String[]{null,null,null,null};
    /**
     * Corner whose text uses highlightTextPaint.
     */
    public int highlightIndex = 0;

    public Rect visibleRect = new Rect();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // each level fills the quarter circle of its corner
        for(int i=2;i<4;i++) {
            // Example: radius 262 and level 50 give a wedge of radius 131.
            float r = radius * signalLevels[i] / 100;
            RectF arcRectF = new RectF(viewSize/2-r,viewSize/2-r,viewSize/2+r,viewSize/2+r);
            // Angles run clockwise from three o'clock, so start 0 covers the lower right and start
            // 90 the lower left.
            canvas.drawArc(arcRectF, (i - 2) * 90, 90, true, fillPaint);
        }
        for(int i=0;i<2;i++) {
            float r = radius * signalLevels[i] / 100;
            RectF arcRectF = new RectF(viewSize/2-r,viewSize/2-r,viewSize/2+r,viewSize/2+r);
            // Starts 180 and 270 cover the upper left and upper right.
            canvas.drawArc(arcRectF, 180 + i * 90, 90, true, fillPaint);
        }

        canvas.drawLine(viewSize/2 - radius,viewSize/2, viewSize/2 + radius,viewSize/2, linePaint);
        canvas.drawLine(viewSize/2,viewSize/2 - radius,viewSize/2, viewSize/2 + radius, linePaint);

        String firstLabel = labels[0] == null ? " " : labels[0];
        TextPaint tp = highlightIndex == 0 ? highlightTextPaint : textPaint;
        float tpTextWidth = tp.measureText(firstLabel);
        float tpTextHeight = tp.descent() - tp.ascent();
        // Corner 0 sits 20 pixels from the left with its baseline one text height down, and its
        // percentage two heights down.
        canvas.drawText(firstLabel, 20, tp.descent() - tp.ascent(), tp);

        canvas.drawText(String.format("%.0f%%", signalLevels[0]), 20, tpTextHeight * 2, tp);

        firstLabel = labels[1] == null ? " " : labels[1];
        tp = highlightIndex == 1 ? highlightTextPaint : textPaint;
        tpTextWidth = tp.measureText(firstLabel);
        tpTextHeight = tp.descent() - tp.ascent();
        // Right-hand text is shifted left by its measured width so it ends 20 pixels from the
        // edge.
        canvas.drawText(firstLabel, viewSize-20-tpTextWidth, tpTextHeight, tp);

        String info = String.format("%.0f%%", signalLevels[1]);
        float x = tp.measureText(info);
        canvas.drawText(info, viewSize-20-x, tpTextHeight * 2, tp);

        firstLabel = labels[2] == null ? " " : labels[2];
        tp = highlightIndex == 2 ? highlightTextPaint : textPaint;
        tpTextWidth = tp.measureText(firstLabel);
        tpTextHeight = tp.descent() - tp.ascent();
        // Lower corners count their baselines up from the bottom edge.
        canvas.drawText(firstLabel, viewSize-20-tpTextWidth,viewSize-tpTextHeight, tp);

        info = String.format("%.0f%%", signalLevels[2]);
        x = tp.measureText(info);
        canvas.drawText(info, viewSize-20-x,viewSize-tpTextHeight*2, tp);

        firstLabel = labels[3] == null ? " " : labels[3];
        tp = highlightIndex == 3 ? highlightTextPaint : textPaint;
        tpTextWidth = tp.measureText(firstLabel);
        canvas.drawText(firstLabel, 20,viewSize - 40, tp);
        info = String.format("%.0f%%", signalLevels[3]);
        // uses the text height measured for the lower right corner
        canvas.drawText(info, 20, viewSize - tpTextHeight *2, tp);

        // Rings are drawn after the fills so they stay visible on top.
        for (int i = 0; i < 5; i++) {
            canvas.drawArc(rings[i], 0, 360, false, outlinePaint);
        }

    }

    public RectF[] rings = new RectF[5];

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            viewSize = Math.min(w, h);
            // Integer arithmetic: viewSize 600 gives 300 * 21 / 24 = 262, not 262.5.
            radius = viewSize/2*21/24;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Setting both sides to the smaller one makes the view square, which the centered
            // drawing assumes.
            layoutParams.width = viewSize;
            layoutParams.height = viewSize;
            setLayoutParams(layoutParams);

            // Touch handling splits this rectangle into quadrants.
            getLocalVisibleRect(visibleRect);

            Log.w("Tp4SignalView","l="+visibleRect.left+" r="+visibleRect.right+" t="+visibleRect.top+" b="+visibleRect.bottom);
            for(int i=0;i<5;i++) {
                // Simplifies to radius * (i + 1) / 5, so with radius 262 the rings have radii
                // 52.4, 104.8, 157.2, 209.6 and 262.
                float r0 = radius * 2 * (i+1) * 2 / (2 * 5) / 2;
                rings[i] = new RectF(viewSize/2-r0, viewSize/2-r0,viewSize/2+r0, viewSize/2+r0);
            }
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events outside the visible rectangle leave position unchanged.
        if( event.getX() < visibleRect.left) {
            return false;
        }
        if( event.getX() > visibleRect.right) {
            return false;
        }
        if( event.getY() < visibleRect.top) {
            return false;
        }
        if( event.getY() > visibleRect.bottom) {
            return false;
            }
        // Example: in a 600 by 600 rectangle, a tap at (450, 100) is right of 300 and above 300,
        // so position becomes 1.
        if( event.getX() < visibleRect.right/2 ) {
            if( event.getY() < visibleRect.bottom/2 ) {
                position = 0;
            } else {
                position = 3;
            }
        } else {
            if( event.getY() < visibleRect.bottom/2 ) {
                position = 1;
            } else {
                position = 2;
            }
        }
        // Returns false in every case, so the view never claims the gesture and only records the
        // corner.
        return false;
    }
}
