/*
 * The path is checked on the caller's thread, and a bad path fails at once through the callback. A
 * new thread then gzips the file, posts the archive with Req's shared client and URL base, and
 * reports the outcome. Callbacks from the upload run on that worker thread, and the compressed
 * copy is deleted however the upload ends.
 */
package com.brivarex.android.jdxb.lib;

import com.brivarex.android.jdxb.req.Req;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Compresses a log file and uploads it to the app's cloud API under a pid, off the main thread.
 */
public class LogUpload {
    public interface UploadCallback {
        void onSuccess();

        void onFailure(String message);
    }

    public static void uploadLogFile(final String pid, final String path, final UploadCallback callback) {
        if (path == null || path.isEmpty()) {
            callback.onFailure("no log file set");
            return;
        }
        final File logFile = new File(path);
        // An empty file is refused like a missing one, so nothing zero-length is uploaded.
        if (!logFile.isFile() || logFile.length() == 0) {
            callback.onFailure("no log file: " + path);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File gz = null;
                try {
                    // If compression throws, gz stays null and the finally block has nothing to
                    // delete.
                    gz = GzipUtil.compressToGzip(logFile, logFile.getName());
                    // pid and the archive's file name travel in the query string, and the body is
                    // the raw gzip file.
                    Request request = new Request.Builder()
                            .url(Req.url("/api/log/upload").newBuilder()
                                    .addQueryParameter("pid", pid)
                                    .addQueryParameter("name", gz.getName()).build())
                            .post(RequestBody.create(gz, MediaType.parse("application/gzip")))
                            .build();
                    try (Response response = Req.client().newCall(request).execute()) {
                        // Any 2xx status counts as success, and the response body is never read.
                        if (response.isSuccessful()) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure("upload failed: HTTP " + response.code());
                        }
                    }
                } catch (IOException e) {
                    callback.onFailure("upload failed: " + e.getMessage());
                } finally {
                    if (gz != null) {
                        // The archive is deleted on success and on failure alike, so copies do not
                        // pile up. The original log file is kept.
                        gz.delete();
                    }
                }
            }
        }).start();
    }
}
