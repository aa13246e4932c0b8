package com.talnoto.laibao.view.addview;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 自定义View的具体图标要实现的接口。
 */
public interface IAddView {
    /**
     * 能够返回该图标的位置坐标的矩阵。
     *
     * @return Matrix
     */
    Matrix getNewMatrix();

    /**
     * 用于返回 具体 形状的Bitmap。
     * @return Bitmap
     */
    Bitmap getNewBitmap();
}
