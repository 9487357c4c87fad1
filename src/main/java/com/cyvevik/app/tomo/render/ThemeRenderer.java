/*
 * Drives theme playback on a GLSurfaceView. The surface callbacks build the three shader programs,
 * fit a centred square viewport and set the projection. Each frame then advances a millisecond
 * position from wall-clock time and asks the current theme to draw itself at that position. start,
 * stop and reset change the position and timestamp that onDrawFrame reads. A finished listener is
 * told when a theme with contents reaches its total play time, and an optional surface listener
 * receives each callback after the renderer's own work.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.cyvevik.app.tomo.theme.TomoTheme;
import com.cyvevik.app.util.GL2JNILib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ThemeRenderer implements GLSurfaceView.Renderer {
    private final Context mContext;
    private final SurfaceListener mSurfaceListener;
    private final float[] mProjectionMatrix = new float[16];
    /**
     * Playback position in milliseconds, advanced only while playing. A value of 0 also means not
     * yet started, which makes a stopped renderer show the theme's display position.
     */
    private int mPosition = 0;
    private long mOldTimeStamp = 0;
    private SPBasic mBasicSP;
    private SPDecodedVideo mDecodedSP;
    private SPVideoMP mMediaPlayerSP;
    private TomoTheme mTheme = null;
    private boolean mIsPlay = false;
    private OnRenderFinishedListener mFinishedListener;

    public ThemeRenderer(Context context, SurfaceListener surfaceListener) {
        mContext = context;
        mSurfaceListener = surfaceListener;
    }

    public TomoTheme getTheme() {
        return mTheme;
    }

    public void setTheme(TomoTheme theme) {
        this.mTheme = theme;
    }

    /**
     * Returns the live array, so callers see later updates from onSurfaceChanged, and any write to
     * it changes what the next frame renders.
     */
    public float[] getProjectionMatrix() {
        return mProjectionMatrix;
    }

    /**
     * Restarting the clock here keeps the time spent stopped out of the next frame's elapsed
     * delta.
     */
    public void start() {
        mIsPlay = true;
        mOldTimeStamp = System.currentTimeMillis();
    }

    public void stop() {
        mIsPlay = false;
    }

    public void reset() {
        mPosition = 0;
        mOldTimeStamp = System.currentTimeMillis();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (mTheme != null) {
            int pos;
            if (mIsPlay) {
                long newTimeStamp = System.currentTimeMillis();
                // The wall time elapsed since the last frame is added; the compound assignment
                // narrows the long difference to int.
                mPosition += (newTimeStamp - mOldTimeStamp);
                mOldTimeStamp = newTimeStamp;
                pos = mPosition;
                // region Check if current theme finished
                if (mTheme.hasContents()) { // with contents, notify once the total play time is reached
                    // mPosition keeps growing after the end, so this fires on every playing frame
                    // until stop or reset is called.
                    if (mPosition >= mTheme.getTotalPlayTime() && mFinishedListener != null) {
                        mFinishedListener.onRenderFinished();
                    }
                } else if (pos > 4000) { // without contents, loop a 4 second preview
                    pos = 4000;
                    mPosition = 0;
                }
                // endregion
            } else if (mPosition == 0) { // not started yet, show the theme's display position
                pos = mTheme.getDisplayPosition();
            } else {
                pos = mPosition;
            }

            mTheme.render(pos, mProjectionMatrix, mBasicSP, mMediaPlayerSP, mDecodedSP);

            if (mSurfaceListener != null) {
                mSurfaceListener.onDrawFrame(unused, pos);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        float renderWidth = 1.0f;
        float renderHeight = 1.0f;

        float screenWidth = (float) width;
        float screenHeight = (float) height;

        float ratio = screenWidth / screenHeight;

        int dst_x = 0, dst_y = 0, dst_w = width, dst_h = height;

        // Fits a square (1:1) area. A 1080x1920 portrait surface has ratio 0.5625, so dst_h
        // becomes 1080 and dst_y becomes (1920-1080)/2 = 420, giving viewport (0, 420, 1080,
        // 1080).
        if (ratio > (renderWidth / renderHeight))
            dst_w = (int) (height * (renderWidth / renderHeight));
        else
            dst_h = (int) (width * (renderHeight / renderWidth));

        dst_y = (height - dst_h) / 2;
        dst_x = (width - dst_w) / 2;

        GLES20.glViewport(dst_x, dst_y, dst_w, dst_h);// 设置屏幕渲染的区域
        // Because the viewport is already square, an equal -1..1 range on both axes keeps content
        // undistorted. Native code is given the full surface size, not the viewport.
        Matrix.orthoM(mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -2.0f, 10.0f);
        GL2JNILib.init(width, height);

        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceChanged(unused, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Create the shader programs.
        mBasicSP = new SPBasic(mContext);
        mMediaPlayerSP = new SPVideoMP(mContext);

        mDecodedSP = new SPDecodedVideo(mContext);

        if (mTheme != null) {
            // onSurfaceCreated runs for each new GL context, whose earlier GL objects are gone, so
            // the theme's prepare flag is reset here.
            mTheme.resetPrepareFlag();
        }

        // The basic program must exist before its id is passed to native code, so this call
        // follows the constructors above.
        GL2JNILib.SetShaderProgram(mBasicSP.program);
        GL2JNILib.initGL();

        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceCreated(unused, config);
        }
    }

    public void setOnRenderFinishedListener(OnRenderFinishedListener finishedListener) {
        mFinishedListener = finishedListener;
    }

    public interface SurfaceListener {
        void onDrawFrame(GL10 gl, int pos);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceCreated(GL10 gl, EGLConfig config);
    }

    public interface OnRenderFinishedListener {
        void onRenderFinished();
    }

}
