/*
 * Fixes the build mode at compile time; isDevelopmentMode is true only for DEBUG.
 */
package com.cyvevik.app.tomo.global;

public class TomoConfig {
    public static final BuildMode sBuildMode = BuildMode.DEBUG;

    public static boolean isDevelopmentMode() {
        return sBuildMode == BuildMode.DEBUG;
    }

    public enum BuildMode {
        DEBUG, RELEASE
    }


}
