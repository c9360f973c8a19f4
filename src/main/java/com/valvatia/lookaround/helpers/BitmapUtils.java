/*
 * Writes bitmaps to disk so that other code can pass them on as a Uri.
 */
package com.valvatia.lookaround.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Saves the bitmap as a JPEG in the cache folder and returns its uri.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) throws IOException {
        // createTempFile picks a fresh name on each call, so earlier photos are never overwritten;
        // nothing here deletes the file.
        File file = File.createTempFile("photo", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 scale. The try block closes the stream even when compress
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
