/*
 * Decodes an image file scaled down to roughly a requested size. A bounds-only pass reads its
 * dimensions, then a sample factor taken from the shorter side drives the real decode.
 */
package com.misabex.econtact.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecoder {

    /**
     * Example: a 4000x3000 source with an 800x600 request has the larger width, so the factor is
     * round(3000/600) = 5. An image no bigger than the request keeps 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromUri(String imagelPath, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight, without allocating any pixels.
        BitmapFactory.decodeFile(imagelPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds was cleared first, otherwise this decode would also return no bitmap.
        return BitmapFactory.decodeFile(imagelPath, options);
    }
}
