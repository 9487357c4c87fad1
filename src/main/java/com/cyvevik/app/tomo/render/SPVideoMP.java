/*
 * Binds values for a third shader pair, read from its own raw resources, and resolves all
 * locations once in the constructor after the superclass builds the program. Its setUniforms
 * passes only the projection matrix. No texture unit or frame size is set here, so whatever the
 * shader samples must already be bound by the caller. The setters write to the program in use, so
 * it has to be current first.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyvevik.app.tomo.R;

public class SPVideoMP extends ShaderProgram {
    private static final String U_MATRIX = "u_Matrix";
    private static final String U_BLEND_COLOR = "u_BlendColor";
    private static final String U_FILTER_TYPE = "u_FilterType";
    private static final String U_USE_VIGNETTE = "u_UseVignette";
    private static final String U_LEFT_TOP_COORD = "u_LeftTopCoord";
    private static final String U_RIGHT_BTM_COORD = "u_RightBtmCoord";
    private static final String A_TEXTURE_COORDINATES = "a_TextureCoord";
    private static final String A_POSITION = "a_Position";

    private final int uMatrixLocation;
    private final int uBlendColorLocation;
    private final int uFilterTypeLocation;
    private final int uUseVignetteLocation;
    private final int aPositionLocation;
    private final int uLeftTopLocation;
    private final int uRightBtmLocation;
    private final int aTextureCoordinatesLocation;

    public SPVideoMP(Context context) {
        super(context, R.raw.shader_mp_video_vertex, R.raw.shader_mp_video_fragment);

        // Retrieve uniform locations for the shader program.
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        // Any name the linked shader does not expose returns -1, and uniform writes to -1 are
        // ignored, so a renamed uniform fails silently.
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
     * Only the matrix is sent: one 4x4 from offset 0, untransposed as GLES 2 requires.
     */
    public void setUniforms(float[] matrix) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);

    }

    public void setBlendUniform(float r, float g, float b, float a) {
        GLES20.glUniform4f(uBlendColorLocation, r, g, b, a);
    }

    public void setFilterTypeUniform(int filterType, boolean useVignette) {
        GLES20.glUniform1i(uFilterTypeLocation, filterType);
        // Encodes the vignette flag as 1 or 0 for an integer uniform write.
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
        // Values are regrouped by corner, leftTopX with leftTopY and rightBtmX with rightBtmY, so
        // callers must keep the x-then-y argument order.
        GLES20.glUniform2f(uLeftTopLocation, leftTopX, leftTopY);
        GLES20.glUniform2f(uRightBtmLocation, rightBtmX, rightBtmY);
    }
}
