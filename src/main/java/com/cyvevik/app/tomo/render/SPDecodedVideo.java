/*
 * Wraps the shader pair used for decoded video frames. The constructor resolves uniform and
 * attribute locations once, after the superclass builds the program, and the setters push per-draw
 * values into it. Unlike the basic program it binds no texture; setUniforms sends the frame width
 * instead. All setters write to the program currently in use, so it must be made current first.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyvevik.app.tomo.R;

public class SPDecodedVideo extends ShaderProgram {
    private static final String U_MATRIX = "u_Matrix";
    private static final String U_VIDEO_WIDTH = "u_VideoWidth";
    private static final String U_BLEND_COLOR = "u_BlendColor";
    private static final String U_FILTER_TYPE = "u_FilterType";
    private static final String U_USE_VIGNETTE = "u_UseVignette";
    private static final String U_LEFT_TOP_COORD = "u_LeftTopCoord";
    private static final String U_RIGHT_BTM_COORD = "u_RightBtmCoord";
    private static final String A_TEXTURE_COORDINATES = "a_TextureCoord";
    private static final String A_POSITION = "a_Position";

    private final int uMatrixLocation;
    private final int uVideoWidthLocation;
    private final int uBlendColorLocation;
    private final int uFilterTypeLocation;
    private final int uUseVignetteLocation;
    private final int aPositionLocation;
    private final int uLeftTopLocation;
    private final int uRightBtmLocation;
    private final int aTextureCoordinatesLocation;

    public SPDecodedVideo(Context context) {
        super(context, R.raw.shader_decoded_video_vertex, R.raw.shader_decoded_video_fragment);

        // Retrieve uniform locations for the shader program.
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        // If the shader lacks this uniform, the location is -1 and every width update is dropped
        // without error.
        uVideoWidthLocation = GLES20.glGetUniformLocation(program, U_VIDEO_WIDTH);
        uBlendColorLocation = GLES20.glGetUniformLocation(program, U_BLEND_COLOR);
        uFilterTypeLocation = GLES20.glGetUniformLocation(program, U_FILTER_TYPE);
        uUseVignetteLocation = GLES20.glGetUniformLocation(program, U_USE_VIGNETTE);
        uLeftTopLocation = GLES20.glGetUniformLocation(program, U_LEFT_TOP_COORD);
        uRightBtmLocation = GLES20.glGetUniformLocation(program, U_RIGHT_BTM_COORD);

        // Retrieve attribute locations for the shader program.
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    /**
     * Sends the matrix as one column-major 4x4, untransposed as GLES 2 requires. It also sends the
     * frame width, which Java widens from int to float, so 1280 arrives as 1280.0.
     */
    public void setUniforms(float[] matrix, int videoWidth) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        // tell the shader the width of the video frame
        GLES20.glUniform1f(uVideoWidthLocation, videoWidth);
    }

    public void setBlendUniform(float r, float g, float b, float a) {
        GLES20.glUniform4f(uBlendColorLocation, r, g, b, a);
    }

    public void setFilterTypeUniform(int filterType, boolean useVignette) {
        GLES20.glUniform1i(uFilterTypeLocation, filterType);
        // The vignette flag is encoded as integer 1 or 0 for glUniform1i.
        GLES20.glUniform1i(uUseVignetteLocation, useVignette ? 1 : 0);
    }

    @Override
    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    @Override
    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }

    @Override
    public void setTextureCoordUniforms(float leftTopX, float rightBtmX, float leftTopY, float rightBtmY) {
        // The four arguments are paired per corner rather than per axis. For example, (0.25, 0.75,
        // 0, 1) sends left-top (0.25, 0) and right-bottom (0.75, 1).
        GLES20.glUniform2f(uLeftTopLocation, leftTopX, leftTopY);
        GLES20.glUniform2f(uRightBtmLocation, rightBtmX, rightBtmY);
    }
}
