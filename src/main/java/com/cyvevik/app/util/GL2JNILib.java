/*
 * Declares the static native entry points of the gl2jni library. The static initializer loads the
 * library when the class is first used, so an UnsatisfiedLinkError surfaces there if it is absent.
 * Bitmaps, strings and theme floats pass straight to native code.
 */
package com.cyvevik.app.util;

import android.graphics.Bitmap;

public class GL2JNILib {

    static {
        System.loadLibrary("gl2jni");
    }

    public static native void initGL();
    public static native void init(int width, int height);

	public static native void SetShaderProgram(int hProgram);
	public static native int AddCharBitmap(int iChar, Bitmap bmpChar);
	public static native int AddCharBitmapArray(int nLen, int iStart, Bitmap[] charBitmap);
	public static native int CharBitmapComplete();
	public static native int SetString(int len, String strText);
	public static native void SetTheme(int themeId, float stretch, float horizontalFlip,
												float verticalFlip, float rotateAngle, float scale);

	public static native void ClearTheme();
	
	public static native void DrawTheme(float ratio);
    
}
