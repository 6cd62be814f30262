/*
 * Reads only the pixel size and MIME type of a drawable resource: with inJustDecodeBounds set,
 * BitmapFactory fills outWidth, outHeight and outMimeType in the returned options without
 * allocating any pixels.
 */
package com.evrinix.recovery.util;

import android.graphics.BitmapFactory;

import com.evrinix.recovery.MyApplication;

public class ImageUtils {
    public static BitmapFactory.Options getOptionsByResourceId(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), resId, options);
        return options;
    }

}
