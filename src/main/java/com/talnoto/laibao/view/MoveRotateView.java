/*
 * ImageView that lets the user drag its image with one finger and pinch-zoom it with two, by
 * editing the image matrix on each move event. onTouchEvent tracks a mode built from the MOVE,
 * ROTATE and ZOOM bit flags, plus the last positions of up to two pointers. Each ACTION_MOVE
 * compares the new positions with those of the previous event and applies a small translate or
 * scale step. pointerFilter gates every step, ignoring moves of 2 px or less and jumps of 50 px or
 * more.
 */
package com.talnoto.laibao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MoveRotateView extends ImageView {
    private float mDegree;
    private String TAG="MoveRotateView";
    private PointF mStartOne;
    private PointF mStartTwo;
    private PointF mCurrentOne;
    private PointF mCurrentTwo;
    /**
     * 0 when no finger is down, MOVE (1) for one finger, and ROTATE | ZOOM (6) once a second
     * finger lands.
     */
    private int mMode;
    private final int MOVE=1;
    private final int ROTATE=2;
    private final int ZOOM=1<<2;
    /**
     * Copy of the image matrix, saved at touch down and at pointer up; setMove reads its scale-x
     * entry at index 0.
     */
    private float[] mOriginValues=new float[9];

    public MoveRotateView(Context context) {
        super(context);
    }

    public MoveRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.w(TAG, "onDraw: "+mDegree);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        int event_action = event.getAction();
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        int edge_event = event_action & MotionEvent.ACTION_MASK;
        switch (edge_event) {
            case MotionEvent.ACTION_DOWN:
                getImageMatrix().getValues(mOriginValues);
                mMode = MOVE;
                mStartOne = new PointF(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMode = ROTATE | ZOOM;
                mStartTwo = new PointF(event.getX(1), event.getY(1));
                // Records the starting angle and spacing of the two fingers.
                oldRotation = rotation(event);
                oldDist = spacing(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, index 0 may be the other finger; pointerFilter drops any
                // resulting jump of 50 px or more. The pinch may have changed the scale setMove
                // divides by, so the matrix is saved again.
                getImageMatrix().getValues(mOriginValues);
                mMode = MOVE;
                break;
            case MotionEvent.ACTION_UP:
                mMode = 0;
                mStartOne = null;
                mCurrentOne = null;
                mStartTwo = null;
                mCurrentTwo = null;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentOne = new PointF(event.getX(0), event.getY(0));

                // Pointer 1 exists only while two or more fingers are down; otherwise mCurrentTwo
                // keeps its last value.
                if (event.getPointerCount() >= 2) {
                    mCurrentTwo = new PointF(event.getX(1), event.getY(1));
                }
                if (mMode == MOVE) {
                    setMove(mCurrentOne, mStartOne);
                } else if ((mMode & ROTATE) != 0 || (mMode & ZOOM) != 0) {
                    setZoom(mCurrentOne, mCurrentTwo, mStartOne, mStartTwo);
                    setRotate(event);
                }
                // Storing the current points as the next start makes each step relative to the
                // previous move event, not to where the gesture began.
                mStartOne = mCurrentOne;
                if (event.getPointerCount() >= 2) {
                    mStartTwo = mCurrentTwo;
                }
                invalidate();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, fall through to ImageView's handling.
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    float oldDist = 1f;
    private void setZoom(PointF current1, PointF current2, PointF start1, PointF start2) {
        if (getDrawable() == null) {
            return;
        }
        // A step runs only when at least one finger moved more than 2 px and less than 50 px since
        // the last event.
        if (!pointerFilter(start1, current1)&&!pointerFilter(start2,current2)){
            return;
        }
        // Distances are truncated to int, so a change under 1 px can read as equal, and an equal
        // distance takes the 0.98 branch.
        int currentDist = (int) Math.pow(Math.pow(current1.x - current2.x, 2) + Math
                .pow(current1.y - current2.y, 2), 0.5);
        int startDist = (int) Math.pow(Math.pow(start1.x - start2.x, 2) + Math
                .pow(start1.y - start2.y, 2), 0.5);
        Matrix matrix = getImageMatrix();
        // Each event scales by a fixed 2% around the bitmap's centre in image coordinates,
        // whatever the size of the distance change; fingers going from 100 to 104 px apart give
        // one 1.02 step. The drawable must be a BitmapDrawable, or the cast throws
        // ClassCastException.
        if (currentDist>startDist) {
            matrix.preScale(1.02f, 1.02f, ((BitmapDrawable)getDrawable()).getBitmap().getWidth()/2,
                    ((BitmapDrawable)getDrawable()).getBitmap().getHeight()/2);
        }else {
            matrix.preScale(0.98f, 0.98f, ((BitmapDrawable)getDrawable()).getBitmap().getWidth()/2,
                    ((BitmapDrawable)getDrawable()).getBitmap().getHeight()/2);
        }
        setImageMatrix(matrix);
        }


    private void setMove(PointF current, PointF start) {
        float translateX = current.x - start.x;
        float translateY = current.y - start.y;
        if (pointerFilter(start,current)){
            Matrix matrix = getImageMatrix();
            // Dividing by the saved scale turns view pixels into image units, because preTranslate
            // applies before the scale. At scale 2, a 10 px drag becomes a 5-unit translate that
            // shows as 10 px.
            matrix.preTranslate(translateX / mOriginValues[0], translateY / mOriginValues[0]);
            setImageMatrix(matrix);
        }
        }

    /**
     * True only when the distance lies strictly between 2 and 50 px, and false for null points. A
     * move of (3,4) gives 5 and passes; a move of (30,40) gives 50 and fails.
     */
    private boolean pointerFilter(PointF start, PointF current) {
        if (start==null||current==null){
            return false;
        }
        float translateX = current.x - start.x;
        float translateY = current.y - start.y;
        if (Math.sqrt(translateX * translateX + translateY * translateY) < 50
                &&Math.sqrt(translateX * translateX + translateY * translateY) > 2) {
            return true;
        }
        return false;
    }

    private void setRotate(MotionEvent event) {
        float degree1 = rotation(event) - oldRotation;
        if (degree1 > 0) {
        }
    }

    private float oldRotation;

    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0; pointers at
     * (100,100) and (0,0) give 45. It needs at least two pointers.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Euclidean distance in pixels between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
