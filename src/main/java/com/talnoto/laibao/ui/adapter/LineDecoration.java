/*
 * Reserves one pixel after every item in getItemOffsets and paints that pixel in onDraw with the
 * deep_gray colour. The reserved gap and the drawn line therefore have the same size and place.
 * Any orientation other than LinearLayout.VERTICAL is treated as horizontal.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.talnoto.laibao.R;

/**
 * A 1 px divider after each row (VERTICAL) or column (HORIZONTAL).
 */
public class LineDecoration extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final Paint mPaint = new Paint();

    public LineDecoration(Context context, int orientation) {
        mOrientation = orientation;
        mPaint.setColor(ContextCompat.getColor(context, R.color.deep_gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayout.VERTICAL) {
            // One raw pixel below the item, not converted from dp, so the line stays one pixel at
            // any density.
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the children attached at this moment are drawn. Each of them, the last included,
        // gets a line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayout.VERTICAL) {
                // The line runs across the width inside the recycler's padding, at the child's
                // bottom, and fills the gap reserved by getItemOffsets.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, mPaint);
            } else {
                // In the horizontal case, the line runs from top padding to bottom padding just
                // right of the child.
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + 1,
                        parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
