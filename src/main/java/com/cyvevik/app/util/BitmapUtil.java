package com.cyvevik.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes photos for textures: sizes and aspect ratios with the EXIF orientation applied, scaled
 * and cropped copies, and a blur.
 */
public class BitmapUtil {

    /**
     * width / height of the image at path; with exif, as it is shown once its EXIF rotation is
     * applied. A file that can't be read gives 1.
     */
    public static float getBitmapAR(String path, boolean exif) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 1.0f;
        }
        int degrees = exif ? getExifRotation(path) : 0;
        if (degrees == 90 || degrees == 270) {
            return (float) options.outHeight / options.outWidth;
        }
        return (float) options.outWidth / options.outHeight;
    }

    /**
     * The upright image, centre-cropped to width / height and scaled to width x height; null when
     * the file can't be decoded.
     */
    public static Bitmap getCropedBitmap(String path, int width, int height) {
        Bitmap src = decodeImageFile(path, Math.max(width, height) * 2);
        if (src == null) {
            return null;
        }
        float dstAR = (float) width / height;
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int cropW = srcW;
        int cropH = srcH;
        if ((float) srcW / srcH > dstAR) {
            cropW = Math.round(srcH * dstAR);
        } else {
            cropH = Math.round(srcW / dstAR);
        }
        Bitmap cropped = Bitmap.createBitmap(src, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
        Bitmap result = Bitmap.createScaledBitmap(cropped, width, height, true);
        if (cropped != result && cropped != src) {
            cropped.recycle();
        }
        if (src != result) {
            src.recycle();
        }
        return result;
    }

    /**
     * The upright image with neither side over maxSize; null when the file can't be decoded.
     */
    public static Bitmap decodeImageFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        int degrees = getExifRotation(path);
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        float scale = Math.min(1.0f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1.0f) {
            matrix.postScale(scale, scale);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * A blurred copy of bitmap: three box-blur passes over each axis, each radius pixels wide to
     * either side. The bitmap given is left as it is.
     */
    public static Bitmap fastBlur(Context context, Bitmap bitmap, int radius) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return result;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            prvBoxBlur(pixels, temp, w, h, radius, 1, w);
            prvBoxBlur(temp, pixels, h, w, radius, w, 1);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs each of lines runs of length pixels; step is the distance between a run's pixels and
     * lineStep between runs.
     */
    private static void prvBoxBlur(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // A window of 2 * radius + 1 pixels, its ends clamped to the run's edge pixels.
            for (int i = -radius; i <= radius; i++) {
                int p = src[base + Math.min(Math.max(i, 0), length - 1) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int size = 2 * radius + 1;
            for (int i = 0; i < length; i++) {
                dst[base + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int out = src[base + Math.max(i - radius, 0) * step];
                int in = src[base + Math.min(i + radius + 1, length - 1) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * The largest power of two that keeps both decoded sides at least reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
