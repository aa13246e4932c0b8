/*
 * Static matrix state shared by everything drawn on the GL thread. It holds the current model
 * matrix with a ten-deep save stack, the camera and projection matrices, and the camera and light
 * positions as buffers for the shader. setInitStack must run before translate, rotate or
 * pushMatrix, since the model matrix is null until then. getFinalMatrix combines the three
 * matrices when called.
 */
package com.talnoto.laibao.opengl;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The model, camera and projection matrices of the GL thread, with a small stack for the model
 * matrix.
 */
public class MatrixState {
    private static final float[] mProjMatrix = new float[16];
    private static final float[] mVMatrix = new float[16];
    private static float[] currMatrix;
    /**
     * Each pushMatrix needs a matching popMatrix, and at most ten may be open at once.
     */
    private static final float[][] mStack = new float[10][16];
    private static int stackTop = -1;
    private static final float[] mMVMatrix = new float[16];
    private static final float[] mMVPMatrix = new float[16];
    public static FloatBuffer cameraFB;
    public static FloatBuffer lightPositionFB;

    /**
     * Resets the model matrix to identity and empties the stack; call it once per frame or setup
     * before any transforms.
     */
    public static void setInitStack() {
        currMatrix = new float[16];
        Matrix.setIdentityM(currMatrix, 0);
        stackTop = -1;
    }

    public static void pushMatrix() {
        stackTop++;
        // Saves a copy, so later translate or rotate calls change only currMatrix.
        System.arraycopy(currMatrix, 0, mStack[stackTop], 0, 16);
    }

    public static void popMatrix() {
        // Restores the model matrix saved by the latest push.
        System.arraycopy(mStack[stackTop], 0, currMatrix, 0, 16);
        stackTop--;
    }

    public static void translate(float x, float y, float z) {
        Matrix.translateM(currMatrix, 0, x, y, z);
    }

    public static void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(currMatrix, 0, angle, x, y, z);
    }

    public static void setCamera(float cx, float cy, float cz, float tx, float ty, float tz,
                                 float upx, float upy, float upz) {
        Matrix.setLookAtM(mVMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
        // Keeps the eye position for the shader's specular term; each call replaces the buffer.
        cameraFB = buffer(new float[]{cx, cy, cz});
    }

    public static void setProjectFrustum(float left, float right, float bottom, float top,
                                         float near, float far) {
        Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    public static void setLightLocation(float x, float y, float z) {
        lightPositionFB = buffer(new float[]{x, y, z});
    }

    /**
     * Projection × camera × model.
     */
    public static float[] getFinalMatrix() {
        // mMVMatrix = V × M, then mMVPMatrix = P × (V × M). The returned array is reused and
        // overwritten by the next call.
        Matrix.multiplyMM(mMVMatrix, 0, mVMatrix, 0, currMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVMatrix, 0);
        return mMVPMatrix;
    }

    public static float[] getMMatrix() {
        // Returns the live matrix, not a copy, so later transforms change what callers hold.
        return currMatrix;
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
