// The host's window on the native text renderer stand-in (stubs/native/gl2jni.c): what the app
// handed to GL2JNILib. It lives in the same library, loaded when GL2JNILib is first used.
package com.cyvevik.app.host;

import android.graphics.Bitmap;

public class GL2JNIProbe {
    /** Glyphs held once CharBitmapComplete was called, 0 before. */
    public static native int glyphCount();

    public static native Bitmap glyph(int index);

    public static native int themeId();

    public static native int drawCount();
}
