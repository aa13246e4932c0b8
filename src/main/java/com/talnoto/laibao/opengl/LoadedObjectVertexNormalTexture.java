/*
 * Uploads one model's per-corner positions, normals and texture coordinates into direct buffers,
 * and compiles and links its shader program, all in the constructor. That constructor must
 * therefore run on the GL thread with a current context. drawSelf reads MatrixState's model,
 * camera, projection, light and camera-position values at call time. Set those, and the model
 * transform, before each draw. Lighting is computed per vertex and multiplied into the texture
 * color in the fragment shader.
 */
package com.talnoto.laibao.opengl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A loaded model drawn with one texture and ambient, diffuse and specular light from
 * MatrixState's light and camera.
 */
public class LoadedObjectVertexNormalTexture {
    private static final String TAG = "LoadedObject";
    /**
     * Normals are turned by uMMatrix with w = 0, so translation is ignored. Light is 0.15 ambient,
     * plus 0.8 times the diffuse term, plus 0.3 times a half-vector specular with exponent 50. A
     * vertex facing the light head on, with no highlight, gets 0.95.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uMMatrix;\n"
            + "uniform vec3 uLightLocation;\n"
            + "uniform vec3 uCamera;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec3 aNormal;\n"
            + "attribute vec2 aTexCoor;\n"
            + "varying vec4 vLight;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * vec4(aPosition, 1);\n"
            + "  vec3 position = (uMMatrix * vec4(aPosition, 1)).xyz;\n"
            + "  vec3 normal = normalize((uMMatrix * vec4(aNormal, 0)).xyz);\n"
            + "  vec3 toLight = normalize(uLightLocation - position);\n"
            + "  vec3 toEye = normalize(uCamera - position);\n"
            + "  float diffuse = max(0.0, dot(normal, toLight));\n"
            + "  float specular = pow(max(0.0, dot(normal, normalize(toLight + toEye))), 50.0);\n"
            + "  vLight = vec4(0.15) + vec4(0.8) * diffuse + vec4(0.3) * specular;\n"
            + "  vTextureCoord = aTexCoor;\n"
            + "}\n";
    /**
     * Multiplies the texture's rgb by the per-vertex light and keeps the texture's alpha; GL
     * clamps any result over 1.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec4 vLight;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "  gl_FragColor = vec4(color.rgb * vLight.rgb, color.a);\n"
            + "}\n";

    private final int mProgram;
    private final int muMVPMatrixHandle, muMMatrixHandle, maPositionHandle, maNormalHandle,
            maTexCoorHandle, maLightLocationHandle, maCameraHandle;
    private final FloatBuffer mVertexBuffer, mNormalBuffer, mTexCoorBuffer;
    /**
     * vCount is the number of corners, so normals must hold 3 floats and texCoors 2 floats per
     * corner, as LoadUtil builds them.
     */
    private final int vCount;

    public LoadedObjectVertexNormalTexture(MySurfaceView mv, float[] vertices, float[] normals, float[] texCoors) {
        vCount = vertices.length / 3;
        mVertexBuffer = buffer(vertices);
        mNormalBuffer = buffer(normals);
        mTexCoorBuffer = buffer(texCoors);
        mProgram = createProgram();
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maNormalHandle = GLES20.glGetAttribLocation(mProgram, "aNormal");
        maTexCoorHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoor");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMMatrix");
        maLightLocationHandle = GLES20.glGetUniformLocation(mProgram, "uLightLocation");
        maCameraHandle = GLES20.glGetUniformLocation(mProgram, "uCamera");
    }

    public void drawSelf(int texId) {
        GLES20.glUseProgram(mProgram);
        // getFinalMatrix multiplies the matrices now, so the model transform must already be in
        // place.
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
        GLES20.glUniformMatrix4fv(muMMatrixHandle, 1, false, MatrixState.getMMatrix(), 0);
        // lightPositionFB and cameraFB stay null until MatrixState.setLightLocation and setCamera
        // have been called.
        GLES20.glUniform3fv(maLightLocationHandle, 1, MatrixState.lightPositionFB);
        GLES20.glUniform3fv(maCameraHandle, 1, MatrixState.cameraFB);
        // Strides are in bytes: 12 is three floats of 4 bytes each, and 8 is two.
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 12, mVertexBuffer);
        GLES20.glVertexAttribPointer(maNormalHandle, 3, GLES20.GL_FLOAT, false, 12, mNormalBuffer);
        GLES20.glVertexAttribPointer(maTexCoorHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoorBuffer);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        GLES20.glEnableVertexAttribArray(maNormalHandle);
        GLES20.glEnableVertexAttribArray(maTexCoorHandle);
        // Binds texId to unit 0. sTexture is never set, so it keeps its default unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);
    }

    private static FloatBuffer buffer(float[] values) {
        // GL reads vertex data outside the Java heap, so the buffer is direct and in native byte
        // order. position(0) makes drawing start at the first float.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link is only logged; the program handle is returned either way.
        if (linked[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is logged with the shader's info log, and the handle is still returned.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
