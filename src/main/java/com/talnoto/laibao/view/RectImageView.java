/*
 * ImageView that can draw a stroked frame over its image; showRect switches the frame on and off,
 * and onDraw paints it after the image.
 */
package com.talnoto.laibao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.util.Display;

/**
 * An ImageView that can frame itself with a rectangle, marking the chosen item.
 */
public class RectImageView extends ImageView {
    private boolean mShowRect;
    private final Paint mPaint = new Paint();

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Stroke width from Display.dpTopx(2), set once in the constructor.
        mPaint.setStrokeWidth(Display.dpTopx(2));
        mPaint.setColor(ContextCompat.getColor(context, R.color.red));
    }

    public void showRect(boolean show) {
        // Redraws only when the flag actually changes, so repeated calls with the same value do
        // nothing.
        if (mShowRect != show) {
            mShowRect = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowRect) {
            // A stroke is centred on its path, so an inset of half its width keeps the whole frame
            // inside the view; e.g. a 4-pixel stroke gives a rectangle from 2 to width minus 2.
            float half = mPaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
        }
    }
}
