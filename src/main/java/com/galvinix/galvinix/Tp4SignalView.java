/*
 * Draws a square signal meter for four transponders. A cross splits it into quadrants, a filled
 * wedge in each quadrant is sized by that transponder's percentage, five guide rings are drawn,
 * and each quadrant's name and percentage appear in its corner. Index 0 is top-left, 1 top-right,
 * 2 bottom-right and 3 bottom-left, and the wedges, labels and touch handling all keep this
 * mapping. onSizeChanged forces the view square and precomputes the rings. Callers feed names and
 * levels through setTp and setSignal, and onTouchEvent records the last touched quadrant for
 * getPosition.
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

public class Tp4SignalView extends View {
    private static final String TAG = "Tp4SignalView";

    private Paint tickPaint;
    /**
     * Quadrant index of the last touch inside the view; it stays 0 until one arrives.
     */
    private int position = 0;
    /**
     * Side of the square, the smaller of width and height.
     */
    private int crossSize;
    /**
     * Length of each cross arm and radius of a wedge at 100%, sitting 50 px short of the edge.
     */
    private float crossRadius;
    private Paint circlePaint;
    private Paint arcPaint;
    private TextPaint textPaint;
    private TextPaint textHightPaint;
    /**
     * Percent per transponder; 0 while unlocked.
     */
    private float[] signal = new float[4];
    private String[] tpName = new String[4];
    /**
     * Index drawn with the larger white paint.
     */
    private int currentTp = 0;
    /**
     * Visible area in view coordinates, used to hit-test touches.
     */
    private Rect rect = new Rect();
    /**
     * Precomputed bounds for the five rings.
     */
    private RectF[] rf = new RectF[5];

    public Tp4SignalView(Context context) {
        super(context);
        initPaint(context);
    }

    public Tp4SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context){//初始化画笔
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(4);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(Color.YELLOW);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(40);

        textHightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textHightPaint.setColor(Color.WHITE);
        textHightPaint.setTextSize(50);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            crossSize = Math.min(w, h);
            // The integer division happens before the float assignment, e.g. a size of 601 gives
            // 300 - 50 = 250.
            crossRadius = crossSize/2 -50;
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Both sides are set to the smaller side so the parent lays the view out square.
            lp.height = lp.width = crossSize;
            setLayoutParams(lp);

            getLocalVisibleRect(rect);
            Log.w(TAG, "l=" + rect.left + " r=" + rect.right + " t=" + rect.top + " b=" + rect.bottom);

            // create circle's oval
            for (int ii = 0; ii < 5; ii++) {
                // This reduces to crossRadius*(ii+1)/5, giving rings at 20% to 100%. With
                // crossRadius 250 they are 50, 100, 150, 200 and 250.
                float radius = crossRadius * 2 * (ii + 1) * 2 / 10 / 2;
                rf[ii] = new RectF(crossSize / 2 - radius, crossSize / 2 - radius,
                        crossSize / 2 + radius, crossSize / 2 + radius);
            }
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Android measures arc angles clockwise from 3 o'clock, so 0–90 is bottom-right (index 2),
        // 90 is bottom-left (3), 180 is top-left (0) and 270 is top-right (1). A level of 50 with
        // crossRadius 250 gives a 125 px wedge, and a level above 100 reaches past the outer ring.
        float radius = signal[2] * crossRadius / 100;
        canvas.drawArc(new RectF(crossSize/2-radius, crossSize/2-radius, crossSize/2+radius, crossSize/2+radius), 0, 90, true, arcPaint);
        radius = signal[3] / 100 * crossRadius;
        canvas.drawArc(new RectF(crossSize/2-radius, crossSize/2-radius, crossSize/2+radius, crossSize/2+radius), 90, 90, true, arcPaint);
        radius = signal[0] / 100 * crossRadius;
        canvas.drawArc(new RectF(crossSize/2-radius, crossSize/2-radius, crossSize/2+radius, crossSize/2+radius), 180, 90, true, arcPaint);
        radius = signal[1] / 100 * crossRadius;
        canvas.drawArc(new RectF(crossSize/2-radius, crossSize/2-radius, crossSize/2+radius, crossSize/2+radius), 270, 90, true, arcPaint);

        // cross
        canvas.drawLine(crossSize/2 - crossRadius, crossSize/2, crossSize/2 + crossRadius, crossSize/2, tickPaint);// -
        canvas.drawLine(crossSize/2, crossSize/2 - crossRadius, crossSize/2, crossSize/2 + crossRadius, tickPaint);// |

        // Label margin: top names sit on baseline 60 with their percentage 50 px below. Bottom
        // names sit on crossSize-40 with their percentage above, at crossSize-100.
        float textbegin = 40;
        String strText;
        float textWidth;
        TextPaint painter;
        // tpName0
        if (tpName[0] == null) {
            // A null name prints as a blank, so measureText and drawText always get a string.
            strText = " ";
        } else {
            strText = tpName[0];
        }
        painter = (currentTp == 0) ? textHightPaint : textPaint;
        textWidth = painter.measureText(strText);
        canvas.drawText(strText, textbegin/2, textbegin + textbegin/2, painter);
        // Printed as a whole percent, e.g. 73 shows "73%".
        strText = String.format("%.0f%%", signal[0]);
        canvas.drawText(strText, textbegin/2, textbegin + textbegin/2 + 50, painter);

        // tpName1
        if (tpName[1] == null) {
            strText = " ";
        } else {
            strText = tpName[1];
        }
        painter = (currentTp == 1) ? textHightPaint : textPaint;
        textWidth = painter.measureText(strText);
        // Right-hand labels end 20 px from the right edge because their measured width is
        // subtracted.
        canvas.drawText(strText, crossSize - textbegin/2 - textWidth, textbegin + textbegin/2, painter);
        strText = String.format("%.0f%%", signal[1]);
        textWidth = painter.measureText(strText);
        canvas.drawText(strText, crossSize - textbegin/2 - textWidth, textbegin + textbegin/2 + 50, painter);

        // tpName2
        if (tpName[2] == null) {
            strText = " ";
        } else {
            strText = tpName[2];
        }
        painter = (currentTp == 2) ? textHightPaint : textPaint;
        textWidth = painter.measureText(strText);
        canvas.drawText(strText, crossSize - textbegin/2 - textWidth, crossSize - textbegin, painter);
        strText = String.format("%.0f%%", signal[2]);
        textWidth = painter.measureText(strText);
        canvas.drawText(strText, crossSize - textbegin/2 - textWidth, crossSize-textbegin - textbegin/2 - textbegin, painter);

        // tpName3
        if (tpName[3] == null) {
            strText = " ";
        } else {
            strText = tpName[3];
        }
        painter = (currentTp == 3) ? textHightPaint : textPaint;
        textWidth = painter.measureText(strText);
        canvas.drawText(strText, textbegin/2, crossSize - textbegin, painter);
        strText = String.format("%.0f%%", signal[3]);
        canvas.drawText(strText, textbegin/2, crossSize-textbegin - textbegin/2 - textbegin, painter);

        // circle
        for (int ii = 0; ii < 5; ii++)//绘制正圆
            canvas.drawArc(rf[ii], 0, 360, false, circlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // get touched position
        if (event.getX() < rect.left ||
                event.getX() > rect.right ||
                event.getY() < rect.top ||
                event.getY() > rect.bottom)
            return false;

        // The quadrant is found from the half-way point of the visible rect, in the same index
        // order as the drawing.
        if (event.getX() < rect.right/2)
            position = (event.getY() < rect.bottom/2) ? 0 : 3;
        else
            position = (event.getY() < rect.bottom/2) ? 1 : 2;

        // The event is never consumed; only position is updated.
        return false;
    }

    public int getPosition() {
        return position;
    }

    public void setTp(int ii, String name) {
        // ii must be 0–3.
        tpName[ii] = name;
        invalidate();
    }

    public void setSignal(int ii, int value, int lock) {
        currentTp = ii;
        // An unlocked signal (lock 0) shows as 0% whatever the value is. The call also makes ii
        // the highlighted quadrant.
        value = lock == 0 ? 0 : value;
        signal[ii] = value;
        invalidate();
    }
}
