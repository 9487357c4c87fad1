/*
 * Turns pixel data into 2D GL textures. Bitmaps are normalised to ARGB_8888 and uploaded by
 * loadTexture(Context, Bitmap); the file, resource and text variants each decode or draw a bitmap,
 * pass it to that method and recycle it, since GL keeps its own copy. loadExternalTexture only
 * makes an unbound external-OES texture with its parameters set. A failed glGenTextures in
 * loadTexture(Context, Bitmap) gives 0.
 */
package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.cyvevik.app.util.BitmapUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Creates GL textures from bitmaps, image files, resources and text. Every method needs a current
 * GL context and returns the new texture's id.
 */
public class TextureHelper {
    private static final String TAG = "TextureHelper";
    /**
     * Longest side, in pixels, that files and resources are decoded to.
     */
    private static final int MAX_TEXTURE_SIZE = 512;
    private static final int STRING_TEXTURE_HEIGHT = 128;

    /**
     * Uploads the bitmap as RGBA; the bitmap stays the caller's.
     */
    public static int loadTexture(Context context, Bitmap bitmap) {
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        // glGenTextures gives 0 when no texture could be made; callers get 0 back and no upload
        // happens.
        if (textureObjectIds[0] == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Could not generate a new OpenGL texture object.");
            }
            return 0;
        }

        // copyPixelsToBuffer writes in the bitmap's own config; ARGB_8888 lays bytes out as R, G,
        // B, A, which matches GL_RGBA with unsigned bytes.
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Four bytes per pixel: a 512 x 512 bitmap needs 1,048,576 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount()).order(ByteOrder.nativeOrder());
        rgba.copyPixelsToBuffer(pixels);
        pixels.position(0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        // Linear filters without mipmaps and clamped edges are what ES 2 needs for
        // non-power-of-two sizes, which decoded images often have.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, rgba.getWidth(), rgba.getHeight(),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // The binding is cleared, so callers find no texture left bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (rgba != bitmap) {
            rgba.recycle();
        }
        return textureObjectIds[0];
    }

    /**
     * Decodes the image file, turned upright, no larger than the texture limit.
     */
    public static int loadTexture(Context context, String path) {
        Bitmap bitmap = BitmapUtil.decodeImageFile(path, MAX_TEXTURE_SIZE);
        int textureId = loadTexture(context, bitmap);
        bitmap.recycle();
        return textureId;
    }

    /**
     * Loads a drawable resource; aspectOut[0] receives its width / height.
     */
    public static int loadTexture(Context context, int resourceId, float[] aspectOut) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without pixels. The aspect ratio comes from the full
        // size before any sampling: 1024 x 768 gives 1.333.
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (aspectOut != null) {
            aspectOut[0] = (float) options.outWidth / (float) options.outHeight;
        }
        options.inSampleSize = BitmapUtil.calculateInSampleSize(options, MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
        options.inJustDecodeBounds = false;
        // Stops density scaling from resizing the decoded bitmap.
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        int textureId = loadTexture(context, bitmap);
        bitmap.recycle();
        return textureId;
    }

    /**
     * A texture for a SurfaceTexture that plays the video at path.
     */
    public static int loadExternalTexture(Context context, String path) {
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureObjectIds[0]);
        // External-OES textures take only NEAREST or LINEAR filtering and clamped wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textureObjectIds[0];
    }

    /**
     * The text centred in the given colour on a transparent bitmap of the given width / height.
     */
    public static int createStringTexture(Context context, String text, int color, float aspect) {
        int height = STRING_TEXTURE_HEIGHT;
        // A height of 128 times the aspect ratio, at least 1: an aspect of 4 gives 512 x 128, and
        // 0.001 gives 1 x 128.
        int width = Math.max(1, (int) (height * aspect));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Text size 0.6 * 128 = 76.8 px; the text is centred horizontally and is not wrapped, so
        // text wider than the bitmap is cut off.
        paint.setTextSize(height * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the glyph box vertically: with a top of -70 and a bottom of 20, the baseline is
        // (128 - 20 + 70) / 2 = 89, so the box spans 19 to 109 around the middle row, 64.
        float baseline = (height - metrics.bottom - metrics.top) / 2;
        canvas.drawText(text, width / 2f, baseline, paint);

        int textureId = loadTexture(context, bitmap);
        bitmap.recycle();
        return textureId;
    }
}
