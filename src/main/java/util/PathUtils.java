package util;

/**
 * Path and log string helpers used by the backup classes.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /** Appends a suffix to a name or path, e.g. "a" and ".gz" give "a.gz". */
    public static String appendSuffix(String name, String suffix) {
        return name + suffix;
    }

    /** Joins a root and a sub-path that starts with "/", e.g. "/sdcard" and "/DCIM". */
    public static String join(String root, String subPath) {
        return root + subPath;
    }

    public static StringBuilder newMessageBuilder(String first, String value, String next) {
        return new StringBuilder(first).append(value).append(next);
    }

    public static StringBuilder newLogBuilder(String first, long value, String next) {
        return new StringBuilder(first).append(value).append(next);
    }

    public static StringBuilder buildLog(String first, String value, String next) {
        return new StringBuilder(first).append(value).append(next);
    }
}
