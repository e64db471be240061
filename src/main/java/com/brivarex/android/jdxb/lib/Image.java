/*
 * Two independent static helpers. getImagePath reads one column from a content query on the given
 * uri, and bitmapToBase64 turns a decoded bitmap into text that fits in a string reply.
 */
package com.brivarex.android.jdxb.lib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture helpers for a picked image: its file path from the media store, and its bytes as Base64.
 */
public class Image {

    /** The _data column of the first row that matches selection, or null. */
    public static String getImagePath(Context context, Uri uri, String selection) {
        String path = null;
        // There is no projection and no selection arguments, so selection must be complete SQL
        // text. Only the first matching row is read, and the cursor is closed either way.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /** The bitmap as JPEG bytes in Base64, or "" when there is no bitmap. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest size, and JPEG drops any transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP leaves out line breaks, so the reply is one unbroken line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
