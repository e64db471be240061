/*
 * Robolectric shadow that stands in for the device's video decoder behind
 * ThumbnailUtils.createVideoThumbnail: it decodes nothing and gives a plain solid bitmap of the
 * kind's size (MICRO_KIND 96x96, else MINI_KIND's 512x384) for a file that exists, null for one
 * that does not.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(ThumbnailUtils.class)
public class ShadowThumbnailUtils {
    @Implementation
    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        // Any file that exists gets a bitmap here, even one that is not a video, where Android's
        // method gives null when no frame can be decoded.
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        boolean micro = kind == MediaStore.Images.Thumbnails.MICRO_KIND;
        Bitmap bitmap = Bitmap.createBitmap(micro ? 96 : 512, micro ? 96 : 384, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }
}
