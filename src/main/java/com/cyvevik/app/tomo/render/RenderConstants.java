package com.cyvevik.app.tomo.render;

/**
 * Constants for use with 2D rendering code.
 */
public class RenderConstants {

    /**
     * How many bytes per float.
     */
    public static final int BYTES_PER_FLOAT = 4;
}
