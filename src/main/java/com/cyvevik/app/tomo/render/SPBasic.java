/*
 * Looks up and feeds the uniforms and attributes of the basic textured shader pair, which the
 * superclass loads from two raw resources. The constructor resolves every location once, right
 * after the program is built, so the setters only push values. The renderer creates one instance
 * per GL context and also hands its program id to native code. Each setter uses glUniform*, which
 * writes to whichever program is current, so this program must be in use before any setter runs.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyvevik.app.tomo.R;

public class SPBasic extends ShaderProgram {
    private static final String U_MATRIX = "u_Matrix";
    private static final String U_TEXTURE_UNIT = "u_TextureUnit";
    private static final String U_BLEND_COLOR = "u_BlendColor";
    private static final String U_FILTER_TYPE = "u_FilterType";
    private static final String U_USE_VIGNETTE = "u_UseVignette";
    private static final String U_LEFT_TOP_COORD = "u_LeftTopCoord";
    private static final String U_RIGHT_BTM_COORD = "u_RightBtmCoord";
    private static final String A_TEXTURE_COORDINATES = "a_TextureCoord";
    private static final String A_POSITION = "a_Position";

    private final int uMatrixLocation;
    private final int uTextureUnitLocation;
    private final int uBlendColorLocation;
    private final int uFilterTypeLocation;
    private final int uUseVignetteLocation;
    private final int aPositionLocation;
    private final int uLeftTopLocation;
    private final int uRightBtmLocation;
    private final int aTextureCoordinatesLocation;

    public SPBasic(Context context) {
        super(context, R.raw.shader_basic_vertex, R.raw.shader_basic_fragment);

        // Retrieve uniform locations for the shader program.
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        uBlendColorLocation = GLES20.glGetUniformLocation(program, U_BLEND_COLOR);
        uFilterTypeLocation = GLES20.glGetUniformLocation(program, U_FILTER_TYPE);
        uUseVignetteLocation = GLES20.glGetUniformLocation(program, U_USE_VIGNETTE);
        uLeftTopLocation = GLES20.glGetUniformLocation(program, U_LEFT_TOP_COORD);
        uRightBtmLocation = GLES20.glGetUniformLocation(program, U_RIGHT_BTM_COORD);

        // Retrieve attribute locations for the shader program.
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    public void setUniforms(float[] matrix, int textureId) {
        // Pass the matrix into the shader program.
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);

        // Unit 0 is selected before binding so the texture lands on the unit the sampler is
        // pointed at below. Binding while another unit is active would leave the sampler reading a
        // different texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Tell the texture uniform sampler to use this texture in the shader by
        // telling it to read from texture unit 0
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public void setBlendUniform(float r, float g, float b, float a) {
        GLES20.glUniform4f(uBlendColorLocation, r, g, b, a);
    }

    public void setFilterTypeUniform(int filterType, boolean useVignette) {
        GLES20.glUniform1i(uFilterTypeLocation, filterType);
        // The flag is sent through glUniform1i as 1 or 0, the integer form GLES accepts for a bool
        // or int uniform.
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
        // Arguments arrive as the x pair and then the y pair, but are regrouped into one vec2 per
        // corner. For example, (0, 1, 0, 1) sends left-top (0, 0) and right-bottom (1, 1).
        GLES20.glUniform2f(uLeftTopLocation, leftTopX, leftTopY);
        GLES20.glUniform2f(uRightBtmLocation, rightBtmX, rightBtmY);
    }
}
