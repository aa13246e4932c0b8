/*
 * Offsets the cells of a grid so the gap between any two columns and both outer edges all get the
 * same space. Every row gets that space below it, and the first row also above it.
 */
package com.talnoto.laibao.ui.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talnoto.laibao.util.Display;

/**
 * Even spacing (dp) between and around the cells of a grid with spanCount columns.
 */
public class GridDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;
    private final int mSpanCount;

    public GridDecoration(int space, int spanCount) {
        mSpace = Display.dpTopx(space);
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mSpanCount;
        // A cell's left and right offsets add up to space·(1+1/n), split so neighbouring cells
        // together make exactly space. For example, 12 px and 3 columns gives left/right of 12/4,
        // 8/8 and 4/12. Integer division can round this by a pixel.
        outRect.left = mSpace - column * mSpace / mSpanCount;
        outRect.right = (column + 1) * mSpace / mSpanCount;
        outRect.top = position < mSpanCount ? mSpace : 0;
        outRect.bottom = mSpace;
    }
}
