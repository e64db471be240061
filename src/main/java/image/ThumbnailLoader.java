/*
 * Reads the same file twice. The first pass reads only the size; the second decodes it using a
 * power-of-two sample size.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file scaled down to thumbnail size.
 */
public final class ThumbnailLoader {
    private static final int THUMBNAIL_SIZE = 256;

    private ThumbnailLoader() {
    }

    /** Null when the file is not a picture that can be decoded. */
    public static Bitmap loadThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while both sides stay at least 256. For 4000x3000, the loop stops at
        // sample 8, because 4000/16 = 250 would fall below 256, and the bitmap comes out about
        // 500x375. A file that cannot be read leaves sizes of -1, which keep sample at 1.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
