/*
 * Sets up log4j's root logger once a Context exists. It creates logs/ under the external files
 * dir, then replaces every existing root appender with one rolling file appender at INFO. If the
 * folder cannot be created, the previous log4j setup stays as it was.
 */
package com.brivarex.android.jdxb.lib;

import android.content.Context;
import android.util.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

/**
 * Sends the app's log4j log to a file under the external files dir's logs/.
 */
public class Log4jUtil {
    public static final String LOG_FILE_NAME = "jdxb.log";

    public static void configureLog4j(Context context) {
        File logDir = new File(context.getExternalFilesDir(null), "logs");
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            Log.e("Log4jUtil", "cannot create " + logDir);
            return;
        }
        try {
            // The last argument, true, appends to an existing jdxb.log rather than truncating it,
            // so lines survive restarts.
            RollingFileAppender appender = new RollingFileAppender(
                    new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c{1} - %m%n"),
                    new File(logDir, LOG_FILE_NAME).getAbsolutePath(), true);
            // At 5MB the file rolls over and at most two older files are kept, about 15MB in all.
            appender.setMaxFileSize("5MB");
            appender.setMaxBackupIndex(2);
            Logger root = Logger.getRootLogger();
            // Removing the old appenders first means a second call does not write each line twice.
            root.removeAllAppenders();
            root.addAppender(appender);
            root.setLevel(Level.INFO);
        } catch (IOException e) {
            Log.e("Log4jUtil", "cannot open the log file", e);
        }
    }
}
