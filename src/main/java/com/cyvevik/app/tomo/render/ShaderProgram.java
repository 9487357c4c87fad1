/*
 * Builds a GL program from two raw text resources. The constructor reads each resource, compiles
 * it as a vertex or fragment shader and links both. A failed read, compile or link throws
 * RuntimeException, so a constructed instance always holds a linked program. Subclasses supply the
 * attribute locations and texture-coordinate uniforms their shaders use.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A program linked from a vertex and a fragment shader kept as raw resources. Needs a current GL
 * context.
 */
public abstract class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    /**
     * The GL program id that glUseProgram and attribute lookups use.
     */
    public final int program;

    protected ShaderProgram(Context context, int vertexShaderResourceId,
                            int fragmentShaderResourceId) {
        // Runs in the caller's thread and GL context; compiling without a current context fails
        // the status check below.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
                readTextFileFromResource(context, vertexShaderResourceId));
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
                readTextFileFromResource(context, fragmentShaderResourceId));
        program = linkProgram(vertexShader, fragmentShader);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    public abstract int getPositionAttributeLocation();

    public abstract int getTextureCoordinatesAttributeLocation();

    /**
     * Arguments come X, X, Y, Y: the left-top and right-bottom corners of the visible texture area.
     */
    public abstract void setTextureCoordUniforms(float leftTopX, float rightBtmX, float leftTopY, float rightBtmY);

    /**
     * Unbinds the texture from target once a mesh is drawn.
     */
    public void releaseTextureBinding(int target, int textureId) {
        GLES20.glBindTexture(target, 0);
    }

    private static String readTextFileFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try (InputStream in = context.getResources().openRawResource(resourceId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so one is added back; without it a // comment would
                // swallow the rest of the source and preprocessor directives would run together.
                body.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read shader resource " + resourceId, e);
        }
        return body.toString();
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The info log is logged only when LoggerConfig.ON is set, and even for a successful
        // compile, where it may carry warnings.
        if (LoggerConfig.ON) {
            Log.v(TAG, "Compiled shader " + shader + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        // A status of 0 means failure; the shader is deleted before throwing so no GL object is
        // left behind.
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compilation failed");
        }
        return shader;
    }

    private static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (LoggerConfig.ON) {
            Log.v(TAG, "Linked program " + program + ": " + GLES20.glGetProgramInfoLog(program));
        }
        // A link failure is treated the same way: the program is deleted and the exception carries
        // no log.
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Program link failed");
        }
        return program;
    }
}
