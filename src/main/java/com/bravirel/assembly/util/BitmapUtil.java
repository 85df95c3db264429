/*
 * Loads an image file at reduced size. A bounds-only decode picks a power-of-two sample size, a
 * second decode applies it, and a matrix scales the result down to fit the box. When the static
 * camera flag is set, the matrix also rotates it by the file's EXIF orientation.
 */
package com.bravirel.assembly.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

/**
 * 图片缩放
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /** 图片来自相机: its EXIF orientation is applied when it is zoomed */
    public static boolean isCamrea = false;

    /**
     * Decodes the file scaled down to fit within width x height, keeping its aspect ratio.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap zoomIamge(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving again would still leave either side at or above the
        // target. For 4000x3000 into 800x600: 2000 ≥ 800 gives 2, 1000 ≥ 800 gives 4, then 500 and
        // 375 stop, so 1000x750 is decoded.
        while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm == null) {
            return null;
        }
        // Continuing the example, min(800/1000, 600/750) = 0.8 gives 800x600; capping at 1 means a
        // small image is never enlarged.
        float scale = Math.min(1f, Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (isCamrea) {
            matrix.postRotate(getDegree(path));
        }
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle; mirrored or unknown orientations, and
     * any read error, give 0.
     */
    private static int getDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "getDegree:" + e.getMessage());
            return 0;
        }
    }
}
