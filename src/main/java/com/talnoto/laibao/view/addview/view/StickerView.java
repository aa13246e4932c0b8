/*
 * Keeps one bitmap and one Matrix that maps bitmap coordinates to view coordinates; drawing, hit
 * tests and handle positions all come from that matrix through corners(). onTouchEvent picks a
 * mode on ACTION_DOWN, and later MOVE events change the matrix according to that mode; a pinch can
 * only start from a drag. Subclasses such as BubbleTextView override the protected on* hooks and
 * swap pictures through replaceBitmap. getNewMatrix and getNewBitmap expose the live matrix and
 * bitmap to IAddView.
 */
package com.talnoto.laibao.view.addview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.view.addview.IAddView;

/**
 * A picture laid over the whole parent. One finger drags it, two fingers or the bottom-right
 * handle scale and turn it; in edit it shows a frame with a delete handle (top left) and a
 * bring-to-top handle (top right). Touches outside the picture go to the views below.
 */
public class StickerView extends ImageView implements IAddView {
    /**
     * Touch modes: NONE ignores moves, DRAG translates, HANDLE scales and turns about the
     * picture's centre, and PINCH scales and turns about the midpoint of the two fingers.
     */
    private static final int NONE = 0, DRAG = 1, HANDLE = 2, PINCH = 3;
    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    /**
     * Set once place() has positioned the picture; setBitmap clears it so a new picture is centred
     * again, while replaceBitmap leaves it set.
     */
    private boolean mPlaced;
    private boolean mInEdit;
    private OperationListener mOperationListener;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius = Display.dpTopx(12);
    private final int mTouchSlop;
    private int mMode = NONE;
    /**
     * mWasInEdit holds the edit state at ACTION_DOWN, because a drag on a picture that is not in
     * edit calls onEditClick, which may switch edit on before the UP.
     */
    private boolean mMoved, mWasInEdit;
    /**
     * The last pointer position, finger distance and angle; each move is applied as a change from
     * these.
     */
    private float mDownX, mDownY, mLastX, mLastY, mLastDist, mLastAngle;

    public StickerView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(Display.dpTopx(1));
        mHandlePaint.setColor(Color.argb(200, 60, 60, 60));
        mHandleTextPaint.setColor(Color.WHITE);
        mHandleTextPaint.setTextAlign(Paint.Align.CENTER);
        mHandleTextPaint.setTextSize(mRadius * 1.2f);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mPlaced = false;
        // place does nothing until the view has a width; onSizeChanged calls it again then.
        place();
        invalidate();
    }

    /**
     * Changes the picture and keeps where it is, e.g. a bubble with a new text.
     */
    protected void replaceBitmap(Bitmap bitmap) {
        // With no picture yet there is no position to keep, so the first call centres it as
        // setBitmap does.
        if (mBitmap == null) {
            setBitmap(bitmap);
        } else {
            mBitmap = bitmap;
            invalidate();
        }
    }

    public void setInEdit(boolean inEdit) {
        mInEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    @Override
    public Matrix getNewMatrix() {
        // This is the live matrix: changes made by the caller move the sticker, and later gestures
        // change what the caller holds.
        return mMatrix;
    }

    @Override
    public Bitmap getNewBitmap() {
        return mBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    /**
     * Centres the picture, at most half the view wide.
     */
    private void place() {
        // Runs at most once per picture, and only after layout, because the scale depends on
        // getWidth.
        if (mPlaced || mBitmap == null || getWidth() == 0) {
            return;
        }
        // The picture is never enlarged; e.g. a 1000 px wide picture in a 600 px view gets
        // 300/1000 = 0.3, while a 200 px one stays at 1.
        float scale = Math.min(1f, getWidth() / 2f / mBitmap.getWidth());
        mMatrix.setScale(scale, scale);
        // The translation comes after the scale, so it is the scaled size that gets centred.
        mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
                (getHeight() - mBitmap.getHeight() * scale) / 2);
        mPlaced = true;
    }

    /**
     * Corners in view coordinates: top left, top right, bottom right, bottom left.
     */
    private float[] corners() {
        float w = mBitmap.getWidth(), h = mBitmap.getHeight();
        float[] p = {0, 0, w, 0, w, h, 0, h};
        // mapPoints works in place, so the array holds view coordinates on return, rotation
        // included.
        mMatrix.mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, mMatrix, null);
        if (mInEdit) {
            float[] p = corners();
            for (int i = 0; i < 4; i++) {
                // j wraps from 3 back to 0, so the fourth line closes the frame.
                int j = (i + 1) % 4;
                canvas.drawLine(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], mFramePaint);
            }
            drawHandle(canvas, p[0], p[1], "×");
            drawHandle(canvas, p[2], p[3], "↑");
            drawHandle(canvas, p[4], p[5], "↔");
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, String mark) {
        canvas.drawCircle(x, y, mRadius, mHandlePaint);
        // ascent is negative, so shifting by minus half of ascent plus descent centres the glyph
        // vertically on y.
        canvas.drawText(mark, x, y - (mHandleTextPaint.ascent() + mHandleTextPaint.descent()) / 2, mHandleTextPaint);
    }

    private boolean near(float[] p, int corner, float x, float y) {
        // The hit area is a circle of 1.5 × mRadius round the corner, larger than the drawn
        // handle.
        return Math.hypot(p[2 * corner] - x, p[2 * corner + 1] - y) <= mRadius * 1.5f;
    }

    private boolean inside(float x, float y) {
        Matrix inverse = new Matrix();
        // The touch is mapped back into bitmap coordinates, so a rotated or scaled picture is
        // hit-tested by its true outline.
        mMatrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= mBitmap.getWidth() && p[1] <= mBitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = corners();
                mMoved = false;
                mWasInEdit = mInEdit;
                // Handles are checked before the body, and only in edit, in the order delete,
                // to-top, scale; a touch near two corners of a tiny picture takes the first.
                if (mInEdit && near(p, 0, x, y)) {
                    mMode = NONE;
                    onDelete();
                } else if (mInEdit && near(p, 1, x, y)) {
                    mMode = NONE;
                    // bringToFront reorders the view in its parent before the listener hears of
                    // it.
                    bringToFront();
                    onTopClick();
                } else if (mInEdit && near(p, 2, x, y)) {
                    mMode = HANDLE;
                    // The picture's centre is the midpoint of the top-left and bottom-right
                    // corners, which holds after rotation.
                    float cx = (p[0] + p[4]) / 2, cy = (p[1] + p[5]) / 2;
                    mLastDist = (float) Math.hypot(x - cx, y - cy);
                    mLastAngle = angle(x - cx, y - cy);
                } else if (inside(x, y)) {
                    mMode = DRAG;
                    // A first touch on a picture that is not in edit asks the listener to edit it
                    // and still starts a drag.
                    if (!mInEdit) {
                        onEditClick();
                    }
                } else {
                    // Outside the picture and its handles, false passes the whole gesture to the
                    // views below.
                    return false;
                }
                // Delete and to-top also record the down point, even though their mode is NONE.
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger during a drag starts a pinch; a handle gesture ignores
                // extra fingers.
                if (mMode == DRAG && event.getPointerCount() == 2) {
                    mMode = PINCH;
                    // x and y are pointer 0's, so distance and angle run from the first finger to
                    // the second.
                    mLastDist = (float) Math.hypot(event.getX(1) - x, event.getY(1) - y);
                    mLastAngle = angle(event.getX(1) - x, event.getY(1) - y);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    // A drag counts as moved only once the finger has gone past the touch slop
                    // from where it came down, so a small jitter still ends as a tap.
                    mMoved = mMoved || Math.hypot(x - mDownX, y - mDownY) > mTouchSlop;
                } else if (mMode == HANDLE) {
                    float[] c = corners();
                    float cx = (c[0] + c[4]) / 2, cy = (c[1] + c[5]) / 2;
                    // Scaling and turning happen about the picture's centre, so the bottom-right
                    // corner follows the finger.
                    scaleAndTurn((float) Math.hypot(x - cx, y - cy), angle(x - cx, y - cy), cx, cy);
                } else if (mMode == PINCH && event.getPointerCount() >= 2) {
                    float x1 = event.getX(1), y1 = event.getY(1);
                    scaleAndTurn((float) Math.hypot(x1 - x, y1 - y), angle(x1 - x, y1 - y), (x + x1) / 2, (y + y1) / 2);
                }
                if (mMode != NONE) {
                    // Any handle or pinch move counts as moved, so such a gesture never ends as a
                    // tap.
                    mMoved = mMoved || mMode != DRAG;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the pinch, and the finger left down does not resume
                // dragging.
                if (mMode == PINCH) {
                    mMode = NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap is a drag that stayed within the slop on a picture already in edit at
                // DOWN, so the touch that first selects a picture does not also fire onTapped.
                if (mMode == DRAG && !mMoved && mWasInEdit) {
                    onTapped();
                }
                mMode = NONE;
                return true;
            default:
                // CANCEL and any other action drop the mode.
                mMode = NONE;
                return true;
        }
    }

    private void scaleAndTurn(float dist, float angle, float px, float py) {
        // Scaling is skipped when either distance is zero, which would give a zero or infinite
        // ratio; rotation still applies.
        if (mLastDist > 0 && dist > 0) {
            // E.g. fingers going from 100 to 120 px apart give 1.2. With mRadius at 36 px, a
            // picture with a 200 px top edge may shrink by 0.8 to 160 px but not by 0.7 to 140 px,
            // since 140 is under 4 × 36 = 144.
            float ratio = dist / mLastDist;
            float[] p = corners();
            // keeps the picture at least two handles wide
            if (ratio > 1 || Math.hypot(p[2] - p[0], p[3] - p[1]) * ratio > mRadius * 4) {
                mMatrix.postScale(ratio, ratio, px, py);
            }
        }
        // atan2 angles jump between 180 and -180; across that jump the difference is close to
        // ±360, which as a rotation is almost the same as the small turn.
        mMatrix.postRotate(angle - mLastAngle, px, py);
        mLastDist = dist;
        // Stored so that the next move applies only the change since this one.
        mLastAngle = angle;
    }

    private static float angle(float dx, float dy) {
        // Degrees in (-180, 180]; screen y grows downward, so a positive angle turns clockwise.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    protected void onDelete() {
        // The default hooks report to the listener given to setOperationListener; subclasses
        // override them to report elsewhere.
        if (mOperationListener != null) {
            mOperationListener.onDeleteClick();
        }
    }

    protected void onEditClick() {
        if (mOperationListener != null) {
            mOperationListener.onEdit(this);
        }
    }

    protected void onTopClick() {
        if (mOperationListener != null) {
            mOperationListener.onTop(this);
        }
    }

    /**
     * A tap without moving on a picture that was already in edit.
     */
    protected void onTapped() {
    }

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView stickerView);

        void onTop(StickerView stickerView);
    }
}
