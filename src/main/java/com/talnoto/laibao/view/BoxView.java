/*
 * Lets the user drag out a rectangle and draws it with a white dashed outline whose dashes keep
 * moving. A touch down starts a Box, and moves update its current corner. A release discards the
 * box if the drag was under 20 px. While a box exists, onDraw keeps scheduling itself, and
 * getPoint and reset let callers read or clear the selection.
 */
package com.talnoto.laibao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talnoto.laibao.util.Display;

public class BoxView extends View {
    private static final String TAG = "BoxView";
    /**
     * Null when nothing is selected; the origin is the touch-down point and the current corner is
     * the latest touch, both in view pixels.
     */
    private Box mBox;
    private Paint mBoxPaint;
    /**
     * Dash offset, advanced by 2 on each frame to animate the outline.
     */
    private float mPhase;

    public BoxView(Context context) {
        this(context, null);
    }

    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxPaint = new Paint();
        mBoxPaint.setStyle(Paint.Style.STROKE);

        // Dashes are 40 px on and 20 px off; onDraw replaces this effect on every frame.
        PathEffect effects = new DashPathEffect(new float[]{40, 20, 40, 20}, 10f);
        mBoxPaint.setPathEffect(effects);
        mBoxPaint.setStrokeWidth(Display.dpTopx(2.0f));
        mBoxPaint.setColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // A new press always drops any earlier box.
                mBox = new Box(curr);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBox != null) {
                    mBox.setCurrent(curr);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mBox != null) {
                    mBox.setCurrent(curr);
                    // Straight-line drag length. Down at (10,10) and up at (20,20) gives about
                    // 14.1, so the box is discarded; up at (22,26) gives exactly 20, so it is
                    // kept.
                    double distance = Math.pow(Math.pow((mBox.getOrigin().x - mBox.getCurrent().x), 2)
                            + Math.pow(mBox.getOrigin().y - mBox.getCurrent().y, 2), 0.5);
                    if (distance < 20) {
                        mBox = null;
                    }
                    invalidate();
                }
                Log.e(TAG, "onTouchEvent: " + toString());
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBox != null) {
            // Calling invalidate inside onDraw schedules another frame, so the phase keeps rising
            // for as long as mBox is non-null.
            mPhase += 2;
            PathEffect effects = new DashPathEffect(new float[]{40, 20, 40, 20}, mPhase);
            mBoxPaint.setPathEffect(effects);
            invalidate();
            // min and max order the corners, so a drag in any direction draws a valid rectangle.
            float left = Math.min(mBox.getOrigin().x, mBox.getCurrent().x);
            float right = Math.max(mBox.getOrigin().x, mBox.getCurrent().x);
            float top = Math.min(mBox.getOrigin().y, mBox.getCurrent().y);
            float bottom = Math.max(mBox.getOrigin().y, mBox.getCurrent().y);
            canvas.drawRect(left, top, right, bottom, mBoxPaint);
        }
    
    }

    /**
     * Returns origin x, origin y, current x and current y as touched, not sorted into left, top,
     * right and bottom, or null when nothing is selected.
     */
    public float[] getPoint() {
        return mBox != null ? new float[]{mBox.getOrigin().x, mBox.getOrigin().y,
                mBox.getCurrent().x, mBox.getCurrent().y} : null;
    }

    public void reset() {
        mBox = null;
        invalidate();
    }

    private static class Box {

        private PointF mOrigin;
        private PointF mCurrent;

        Box(PointF origin) {
            // Both fields start as the same PointF; setCurrent replaces the reference instead of
            // mutating it, so the origin stays fixed.
            mCurrent = origin;
            mOrigin = origin;
        }

        PointF getOrigin() {
            return mOrigin;
        }

        public PointF getCurrent() {
            return mCurrent;
        }

        public void setCurrent(PointF current) {
            mCurrent = current;
        }

        @Override
        public String toString() {
            return "Box{" + "mOrigin=" + mOrigin.toString() + ", mCurrent=" + mCurrent.toString() +
                    '}';
        }


    }

}
