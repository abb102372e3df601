/*
 * Decodes image files and video frames into square thumbnails of a given edge length, and offers
 * helpers to crop, scale, rotate and round bitmaps. decodeSampledBitmap reads the EXIF rotation
 * and passes it to decodeScaledBitmap. For a video, that method grabs a frame and runs it through
 * scaleBitmap and cropToSquare; for an image, it subsamples, rotates, scales and crops inline.
 * cropToSquare and scaleBitmap recycle their input once they have produced a different bitmap, so
 * callers must not keep using the bitmap they passed in.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.lib1.cc.DrawableUtils;

public class ImageUtils {
    private static boolean debugEnabled = false;

    /**
     * Returns a maxSize-by-maxSize bitmap, or null when the file cannot be decoded; rotate applies
     * only to still images and only when positive.
     */
    public static Bitmap decodeScaledBitmap(String fileName, int maxSize, boolean isVideoThumbnail, Options options, int rotate) {
        Bitmap bitmap;
        Options localOptions;
        if (isVideoThumbnail) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(fileName);
                bitmap = retriever.getFrameAtTime(-1);
            } catch (Exception e) {
                Logger.debug("ImageUtils", "Unable to decode video file: " + fileName);
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    // released anyway; nothing to undo
                }
            }
            if (bitmap == null) {
                Logger.debug("ImageUtils", "Unable to decode video file: " + fileName);
                return null;
            }
            int[] intrinsicBounds = new int[]{-1, -1};
            intrinsicBounds[0] = bitmap.getWidth();
            intrinsicBounds[1] = bitmap.getHeight();
            if (intrinsicBounds[0] >= 1 && intrinsicBounds[1] >= 1) {
                // Taking the larger ratio makes the shorter side equal maxSize and the longer side
                // at least maxSize, so the square crop fits. For a 640x480 frame and maxSize 96,
                // the ratios are 0.15 and 0.2, giving 128x96, which is then cropped to 96x96.
                float ratio = Math.max(((float) maxSize) / ((float) intrinsicBounds[0]), ((float) maxSize) / ((float) intrinsicBounds[1]));
                bitmap = scaleBitmap(bitmap, Math.round(((float) intrinsicBounds[0]) * ratio), Math.round(ratio * ((float) intrinsicBounds[1])));
                if (bitmap != null) {
                    // scaleBitmap has already recycled the full-size frame when it made a new one.
                    return cropToSquare(bitmap);
                }
            }
            return null;
        } else {
            localOptions = new Options();
            // The first pass reads only the dimensions and allocates no pixels.
            localOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, localOptions);
            int outWidth = localOptions.outWidth;
            int outHeight = localOptions.outHeight;
            // Sample down by the smaller of the two ratios unless the image already fits
            int widthSampleRatio = (outHeight <= maxSize && outWidth <= maxSize) ? 1 : Math.round(((float) outWidth) / ((float) maxSize));
            int heightSampleRatio = (outHeight <= maxSize && outWidth <= maxSize) ? 1 : Math.round(((float) outHeight) / ((float) maxSize));
            // For 4000x3000 and maxSize 200, the ratios round to 20 and 15, and 15, the one for
            // the shorter side, is requested.
            int sampleSize = heightSampleRatio < widthSampleRatio ? heightSampleRatio : widthSampleRatio;
            localOptions.inSampleSize = sampleSize;
            localOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(fileName, localOptions);
            if (bitmap == null) {
                if (DebugFlags.debugLog) {
                    Logger.debug("ImageUtils", "Unable to decode to bitmap");
                }
                return null;
            }
            // Rotation comes before the resize so the short-side test below sees the image's
            // upright shape.
            if (rotate > 0) {
                bitmap = rotateBitmap(bitmap, rotate);
            }
            outWidth = bitmap.getWidth();
            outHeight = bitmap.getHeight();
            // Scales so the shorter side becomes maxSize, using integer division; a 500x375 bitmap
            // with maxSize 200 becomes 266x200.
            if (outWidth < outHeight) {
                int h = (outHeight * maxSize) / outWidth;
                outWidth = maxSize;
                outHeight = h;
            } else if (outWidth > outHeight) {
                outWidth = (outWidth * maxSize) / outHeight;
                outHeight = maxSize;
            } else {
                outWidth = maxSize;
                outHeight = maxSize;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
            // Crops the centre square; in the 266x200 case the x offset is (266-200)/2 = 33 and
            // the y offset is 0.
            if (bitmap.getWidth() != bitmap.getHeight()) {
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - maxSize) / 2, (bitmap.getHeight() - maxSize) / 2, maxSize, maxSize);
            }
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String fileName, int maxSize, boolean isVideoThumbnail, Options localOptions) {
        // Videos skip the EXIF lookup and always get rotation 0.
        int rotate = isVideoThumbnail ? 0 : getExifRotation(fileName);
        return decodeScaledBitmap(fileName, maxSize, isVideoThumbnail, localOptions, rotate);
    }

    /**
     * Maps the EXIF orientation tag to degrees: 3 gives 180, 6 gives 90 and 8 gives 270. Every
     * other value gives 0, including the default 1 used when the tag is absent or reading fails.
     */
    public static int getExifRotation(String fileName) {
        int orientation = 1;
        try {
            orientation = new ExifInterface(fileName).getAttributeInt("Orientation", 1);
            if (DebugFlags.debugLog) {
                Logger.debug("ImageUtils", "EXIF orientation = " + orientation);
            }
        } catch (Exception e) {
            Logger.debug("ImageUtils", "get EXIF failed");
            e.printStackTrace();
        }
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Crops the centred square whose side is the shorter dimension; for 300x200 that is a 200x200
     * square starting at x 50, y 0. The source is recycled only when a distinct new bitmap was
     * produced. If createBitmap fails, the original comes back unchanged.
     */
    public static Bitmap cropToSquare(Bitmap bmap) {
        if (bmap == null) {
            return null;
        }
        int width = bmap.getWidth();
        int height = bmap.getHeight();
        if (width == height) {
            return bmap;
        }
        int min = Math.min(width, height);
        int squareX = (width - min) / 2;
        int squareY = (height - min) / 2;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bmap, squareX, squareY, min, min);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (bitmap == null || bitmap == bmap) {
            return bmap;
        }
        bmap.recycle();
        return bitmap;
    }

    /**
     * Scales to exactly width by height with a matrix, making up to four attempts in all when
     * creation throws OutOfMemoryError. Unless createBitmap returned the same object, the source
     * is recycled, and this also happens when every attempt failed and null is returned.
     */
    public static Bitmap scaleBitmap(Bitmap bmap, int width, int height) {
        int trial = 0;
        if (bmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        int oldWidth = bmap.getWidth();
        int oldHeight = bmap.getHeight();
        matrix.postScale(((float) width) / ((float) oldWidth), ((float) height) / ((float) oldHeight));
        Bitmap bitmap = null;
        do {
            trial++;
            try {
                bitmap = Bitmap.createBitmap(bmap, 0, 0, oldWidth, oldHeight, matrix, true);
                // In a do-while, continue jumps to the loop condition, so a created bitmap ends
                // the loop.
                continue;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                continue;
            }
        } while (bitmap == null && trial <= 3);
        if (!bmap.equals(bitmap)) {
            bmap.recycle();
        }
        return bitmap;
    }

    /**
     * Returns a size-by-size square from the centre of bmap. A bitmap smaller than size on either
     * side is first scaled so its shorter side equals size, then enlarged by a further 10 percent.
     * For 100x50 and size 80, that gives 160x80, then 176x88, cropped from x 48, y 4.
     */
    public static Bitmap cropCenter(Bitmap bmap, int size) {
        int width = bmap.getWidth();
        int height = bmap.getHeight();
        if (width < size || height < size) {
            int w;
            int h;
            if (width < height) {
                w = size;
                h = (height * size) / width;
            } else {
                w = (width * size) / height;
                h = size;
            }
            width = (int) (((double) w) * 1.1d);
            height = (int) (((double) h) * 1.1d);
            bmap = scaleBitmap(bmap, width, height);
        }
        // When no scaling happened, width and height still hold the original size, so the offsets
        // match whichever bitmap bmap now refers to.
        return Bitmap.createBitmap(bmap, (width - size) / 2, (height - size) / 2, size, size);
    }

    /**
     * Returns a new bitmap whose bounds fit the rotated image, so 90 or 270 degrees swap width and
     * height; the input is left as it is.
     */
    public static Bitmap rotateBitmap(Bitmap bmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degree);
        return Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
    }

    public static RoundedBitmapDrawable toRoundedDrawable(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // An opacity of -1 selects RGB_565, which has no alpha channel; any other value gets
        // ARGB_8888 so transparency survives.
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, drawable.getOpacity() != -1 ? Config.ARGB_8888 : Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        return createRoundedDrawable(context, bitmap);
    }

    /**
     * Any exception from the rounding factory yields null; the warning is logged only when debug
     * logging is on.
     */
    public static RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap bmap) {
        try {
            return DrawableUtils.RoundedFactory.createFromBitmap(context, bmap);
        } catch (Exception e) {
            if (DebugFlags.debugLog) {
                Logger.warn("ImageUtils", "Unable to get RoundedBitmapDrawable");
            }
            return null;
        }
    }

    public static RoundedBitmapDrawable createRoundedDrawableFromResource(Context context, int resId) {
        try {
            return DrawableUtils.RoundedFactory.createFromResource(context, resId);
        } catch (Exception e) {
            if (DebugFlags.debugLog) {
                Logger.warn("ImageUtils", "Unable to get RoundedBitmapDrawable");
            }
            return null;
        }
    }
}
