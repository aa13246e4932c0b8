package com.talnoto.laibao.ui.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talnoto.laibao.util.Display;

/**
 * Leaves space (dp) around each item of a linear list; the first item also gets it on top.
 */
public class LinerlayoutDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public LinerlayoutDecoration(int space) {
        mSpace = Display.dpTopx(space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? mSpace : 0;
    }
}
