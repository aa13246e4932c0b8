/*
 * Shows a textured 3D model in an OpenGL ES 2.0 view that the user turns with one finger and moves
 * nearer or farther with two. Touch handling on the UI thread writes the angles into SceneRenderer
 * and the depth into zDistance, and the renderer reads them on each frame to build the model
 * transform. The model file comes from path and is loaded, with its texture, when the GL surface
 * is created; picName chooses between a bundled drawable and an image file.
 */
package com.talnoto.laibao.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.talnoto.laibao.R;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MySurfaceView extends GLSurfaceView {
    int textureId;
    private SceneRenderer mRenderer;
    /**
     * Each pixel dragged adds 0.5625 to an angle, so a 100-pixel horizontal drag adds 56.25 to
     * yAngle.
     */
    private final float TOUCH_SCALE_FACTOR = 0.5625f;
    String path,picName;
    public MySurfaceView(Context context,String path,String picName) {
        super(context);
        this.setEGLContextClientVersion(2); // 设置使用OPENGL ES2.0

        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer for the depth
        // test enabled in onSurfaceCreated, and no stencil buffer.
        this.setEGLConfigChooser(8,8,8,8,16,0);
        // Places the GL surface above its window so the window's other content does not cover it.
        this.setZOrderOnTop(true);
        mRenderer = new SceneRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.path = path;
        this.picName =  picName;
    }

    private float mPreviousX;// 上次的触控位置
    private float mPreviousY;
    PointF first1,second1,first2,second2;
    /**
     * 1 while one finger is down, so a drag rotates; 2 once a second finger is down, so a pinch
     * changes zDistance.
     */
    int mInputType;
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean isGetEvent = false;
        int action = e.getAction()  & MotionEvent.ACTION_MASK;
        switch (action)
        {
            // Returning true here is what makes Android deliver the following MOVE events to this
            // view.
            case MotionEvent.ACTION_DOWN:
                mInputType = 1;
                first1 = new PointF(e.getX(0),e.getY(0));
                mPreviousX = e.getX();
                mPreviousY = e.getY();
                isGetEvent = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInputType == 1){
                    float y = e.getY();
                    float x = e.getX();
                    float dy = y - mPreviousY;// 计算触控笔Y位移
                    float dx = x - mPreviousX;// 计算触控笔X位移
                    // Horizontal movement spins the model around the Y axis and vertical movement
                    // spins it around the X axis.
                    mRenderer.yAngle += dx * TOUCH_SCALE_FACTOR;
                    // 同上，不过是绕x轴，故系数为dx
                    mRenderer.xAngle += dy * TOUCH_SCALE_FACTOR;
                    mPreviousY = y;// 记录触控笔位置
                    mPreviousX = x;// 记录触控笔位置
                }else if (mInputType == 2){
                    // Compares the finger spacing now with the spacing at the previous event, then
                    // replaces first1 and second1 so that each move is measured against the last
                    // one.
                    first2 = new PointF(e.getX(0),e.getY(0));
                    second2=new PointF(e.getX(1),e.getY(1));
                    int dis = count(first1,first2,second1,second2);
                    // Spreading the fingers moves the model 0.3 toward the camera while zDistance
                    // is below -5; pinching, or an unchanged spacing (dis of 0), pushes it 0.3
                    // away until it reaches -80. From the starting -20, ten spreading moves give
                    // -17.
                    if (dis > 0){
                        if (zDistance < -5)
                            zDistance+=0.3;
                    }else {
                        if (zDistance > -80)
                            zDistance+=-0.3;
                    }
                    Log.e("ContentValues", "onTouchEvent: Z = " + zDistance);
                    first1 = first2;
                    second1=second2;
                }
                requestRender();
                isGetEvent = true;
                break;
            // Lifting the last finger is not consumed, so the method returns false.
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN://双指按下
                mInputType = 2;
                // Starts the pinch baseline; first1 still holds the position recorded at
                // ACTION_DOWN.
                second1=new PointF(e.getX(1),e.getY(1));
                isGetEvent = true;
                break;
            case MotionEvent.ACTION_POINTER_UP://双指抬起
                // Lifting either of the two fingers returns the view to drag mode.
                mInputType = 1;
                isGetEvent = true;
                break;
            default:
                break;
        }
        return isGetEvent;
    }
    /**
     * Model depth along z, starting 20 units in front of the camera and kept roughly between -80
     * and -5 by the pinch code, all inside the frustum's near plane of 2 and far plane of 100.
     */
    float zDistance = - 20;
    private int count(PointF first1,PointF first2,PointF second1,PointF second2){
        // Both distances are truncated to whole pixels, so a change under one pixel can give 0:
        // spacings of 100.9 and then 100.2 both become 100.
        int oldDis = (int) Math.pow((Math.pow((first1.x - second1.x),2) + Math.pow((first1.y - second1.y),2)),0.5);
        int newDis = (int) Math.pow((Math.pow((first2.x - second2.x),2) + Math.pow((first2.y - second2.y),2)),0.5);
        return newDis-oldDis;
    }
    /**
     * Creates and binds one texture, sets its filtering and wrapping, then uploads the picture. It
     * needs the current GL context, so it runs from onSurfaceCreated. It returns the id even when
     * no picture decodes.
     */
    public int initTexture(String path)//textureId
    {
        //生成纹理ID
        int[] textures = new int[1];
        GLES20.glGenTextures
                (
                        1,          //产生的纹理id的数量
                        textures,   //纹理id的数组
                        0           //偏移量
                );
        int textureId=textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Nearest sampling when the texture is shrunk and linear when it is enlarged; repeat
        // wrapping tiles coordinates outside 0 to 1.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

        //加载图片
        Bitmap bitmapTmp = null;
        // The empty check reads the picName field, while decodeFile reads the path argument, which
        // hides the field; the renderer passes picName, so a non-empty picName is itself decoded
        // as a file path.
        if (TextUtils.isEmpty(picName)){
            bitmapTmp = BitmapFactory.decodeResource(getResources(), R.drawable.th);
        }else {

            bitmapTmp = BitmapFactory.decodeFile(path);
        }
        // A picture that is missing or cannot be decoded leaves the texture empty.
        if (bitmapTmp == null) return textureId;

        //实际加载纹理
        GLUtils.texImage2D
                (
                        GLES20.GL_TEXTURE_2D,   //纹理类型，在OpenGL ES中必须为GL10.GL_TEXTURE_2D
                        0,                      //纹理的层次，0表示基本图像层，可以理解为直接贴图
                        GLUtils.getInternalFormat(bitmapTmp),	  //纹理格式
                        bitmapTmp,              //纹理图像
                        GLUtils.getType(bitmapTmp),				  //纹理数据类型
                        0                       //纹理边框尺寸
                );
        // After texImage2D the pixels live in the GL texture, so the Bitmap memory can be freed.
        bitmapTmp.recycle(); 		  //纹理加载成功后释放图片

        return textureId;
    }

    /**
     * Runs on the GL thread and draws the loaded model on each frame, using the angle and depth
     * values that touch handling sets.
     */
    private class SceneRenderer implements GLSurfaceView.Renderer {
        LoadedObjectVertexNormalTexture lovo;


        float xAngle;
        float yAngle;

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The push and pop keep each frame's translate and rotations from piling onto the next
            // frame's matrix.
            MatrixState.pushMatrix();

            // The translation is applied before the rotations, so the model turns about its own
            // origin and not about the camera.
            MatrixState.translate(0, -2, zDistance);			//设置沿z轴位移
            MatrixState.rotate(yAngle, 0,1,0);//绕Y轴旋转
            MatrixState.rotate(xAngle, 1,0,0);//绕x轴旋转

            // lovo stays null if loading returned nothing, and then only the clear colour shows.
            if (lovo != null){
                lovo.drawSelf(textureId);
            }
            MatrixState.popMatrix();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // The width-to-height ratio keeps the picture undistorted: a 1080 by 1920 surface
            // gives 0.5625, so the near plane spans -0.5625 to 0.5625 across and -1 to 1 up.
            float ratio = (float) width / height;
            MatrixState.setProjectFrustum(-ratio, ratio, -1, 1, 2, 100);
            // The camera sits at the origin looking down negative z with Y up, which is why
            // zDistance is negative.
            MatrixState.setCamera(0,0,0,0f,0f,-1,0f,1,0);

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0.0f,0.0f,0.0f, 1.0f); // 设置屏幕背景色为黑色

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            // Back faces are culled, so only triangles wound as front faces appear.
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            // The matrix stack has to be set up before the first pushMatrix in onDrawFrame.
            MatrixState.setInitStack();
            //设置光源位置
            MatrixState.setLightLocation(40, 10, 20);
            //加载待绘制的物体
            lovo = LoadUtil.loadFromFile(new File(path),MySurfaceView.this);
            textureId = initTexture(picName);
        }

    }
}
