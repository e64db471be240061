/*
 * Stand-in for minified library helpers: receiver registration with the Android 13+ export flag,
 * and directory creation.
 */
package S3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public final class o_2 {
    private o_2() {
    }

    /** Registers a receiver for broadcasts from other apps. */
    public static Intent B(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** Registers a receiver for the app's own broadcasts. */
    public static Intent v(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Registers a receiver for the app's own broadcasts. */
    public static Intent w(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static Path x(Path path, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectories(path, attrs);
    }
}
