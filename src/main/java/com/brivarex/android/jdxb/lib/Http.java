/*
 * Wraps HttpURLConnection for the app's GET, JSON POST and raw-body file uploads, each returning
 * the response body as a String. Each public call opens a connection through an init helper or
 * inline setup, writes any body, reads the body through getHttpResponse only on status 200, and
 * closes streams and disconnects in finally. Errors are printed and give an empty string for get
 * and post, or a small JSON error string for the uploads. The progress-reporting upload shares
 * static timing and byte counters across calls and pushes progress to the page through
 * updateJsFunction.
 */
package com.brivarex.android.jdxb.lib;

import android.app.Activity;
import android.util.Log;

import com.brivarex.android.jdxb.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {
    /**
     * Buffer size used only by the progress-reporting upload, so progress grows in 4096-byte steps
     * except for the last, shorter block of a file.
     */
    public static final int TRANSFER_BLOCK_SIZE = 4096;
    /**
     * Timeouts in milliseconds, set only by the plain upload; the other requests keep the
     * connection defaults.
     */
    public static final int CONNECTION_TIMEOUT = 5000;
    public static final int CONNECTION_READ_TIMEOUT = 5000;


    /**
     * Returns an empty string for an exception, for a non-200 status, and for a 200 with an empty
     * body alike.
     */
    public static String get(String apiPath, String parametersText) {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        String responseText = "";

        try {
            conn = initGetConnection(apiPath, parametersText);

            // For a status of 400 or above HttpURLConnection throws here, so the catch runs and
            // the status is never logged.
            inputStream = conn.getInputStream();
            int code = conn.getResponseCode();
            if (code == 200) {
                responseText = getHttpResponse(inputStream);
            }

            Log.d("GET", "HTTP Response " + code);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseText;
    }

    /**
     * Collects the whole stream before decoding, so a multi-byte UTF-8 character split across two
     * 1024-byte reads still decodes correctly.
     */
    private static String getHttpResponse(InputStream inputStream) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bufsize = 0;
        while ((bufsize = inputStream.read(buf)) != -1) {
            baos.write(buf, 0, bufsize);
        }

        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the file is missing; otherwise the connection is already connected and
     * ready for its output stream.
     */
    private static HttpURLConnection initFileConnection(String apiPath, File file) throws IOException {
        if (file == null || !file.exists()) {
            return null;
        }
        HttpURLConnection conn;
        URL postUrl = new URL(apiPath);
        conn = (HttpURLConnection) postUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        // The caller must then write exactly file.length() bytes, or the connection throws when
        // the stream is closed or the response is read.
        conn.setFixedLengthStreamingMode(file.length());
        conn.setRequestProperty("Connection", "close");
        conn.connect();

        return conn;
    }

    private static HttpURLConnection initGetConnection(String apiPath, String parametersText) throws IOException {
        HttpURLConnection conn;
        URL postUrl = new URL(parametersText == null || parametersText.length() == 0 ? apiPath
                : apiPath + (apiPath.contains("?") ? "&" : "?") + parametersText);
        conn = (HttpURLConnection) postUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Connection", "close");
        conn.connect();

        return conn;
    }

    /**
     * Returns null for a null or empty body, so such a body is never sent.
     */
    private static HttpURLConnection initPostConnection(String apiPath, String parametersText) throws IOException {
        if (parametersText == null || parametersText.length() == 0) {
            return null;
        }
        HttpURLConnection conn;
        URL postUrl = new URL(apiPath);
        conn = (HttpURLConnection) postUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        // The length comes from the same getBytes() call that post writes, so the declared and
        // written byte counts match.
        conn.setFixedLengthStreamingMode(parametersText.getBytes().length);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        conn.setRequestProperty("Connection", "close");
        conn.connect();

        return conn;
    }

    public static String post(String apiPath, String parametersText) {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        String responseText = "";

        try {
            conn = initPostConnection(apiPath, parametersText);

            // With a null or empty body the helper returned null, this call throws, and the
            // generic catch makes post return an empty string.
            outputStream = conn.getOutputStream();
            outputStream.write(parametersText.getBytes());
            outputStream.flush();

            inputStream = conn.getInputStream();
            int code = conn.getResponseCode();
            if (code == 200) {
                responseText = getHttpResponse(inputStream);
            }

            Log.d("Post", "HTTP Response " + code);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseText;
    }

    /**
     * The context is cast to MainActivity, so any other Activity throws ClassCastException here.
     */
    public static void updateJsFunction(Activity context, String callbackName, int curFile, int totalFiles, String fileName,
                                        long progressBytes, long speedBytes, int uploading) {
        MainActivity mainActivity = (MainActivity) context;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("index", curFile);
            // The key "retry" carries totalFiles as passed in.
            jsonObject.put("retry", totalFiles);
            jsonObject.put("file", fileName);
            // Holds the bytes sent since the previous report, not a running total, because upload
            // resets progressBytes after each callback.
            jsonObject.put("size", progressBytes);
            jsonObject.put("status", uploading);
            jsonObject.put("speed", speedBytes);
        } catch (JSONException ex) {
            // A failed put is only logged, and the object is still sent with whatever keys were
            // added.
            Log.i("JSONException", ex.getMessage());
        }
        mainActivity.doJsFunctionJSONObject(callbackName, jsonObject);
    }

    /**
     * Time of the last progress report, shared by every progress upload so the 100 ms spacing
     * holds across consecutive files.
     */
    private static long lastTime = 0;
    /**
     * Bytes written since the last report; reset after each report and at the end of each upload.
     */
    private static long progressBytes = 0;
    /**
     * Turns 1 on the first progress upload and is never reset, so Speed.initSpeedInfo runs once
     * per process.
     */
    private static int speedInitialized = 0;

    /**
     * Sends the file's raw bytes as the POST body and follows redirects. Returns the body on 200,
     * {"code":N} on another status, code 20001 when the file is missing and code 20000 with the
     * exception text on failure.
     */
    public static String upload(String apiPath, String fileName) {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        OutputStream break_points = null;
        String responseText = "";

        File file = new File(fileName);
        if (!file.exists()) {
            return "{\"code\":20001,\"text\":\"Invalid path\"}";
        }

        try {
            URL postUrl = new URL(apiPath);
            conn = (HttpURLConnection) postUrl.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true); //Allow Outputs
            conn.setDoInput(true); //Allow Inputs
            conn.setUseCaches(false); //Don't use a Cached Copy
            conn.setInstanceFollowRedirects(true);
            // Assumes the file does not change size while being read, since the declared length is
            // taken before streaming.
            conn.setFixedLengthStreamingMode(file.length());
            conn.connect();

            break_points = conn.getOutputStream();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);

                byte[] buf = new byte[1024];
                int len;

                while ((len = fis.read(buf)) != -1) {
                    break_points.write(buf, 0, len);
                    break_points.flush();
                }
                // A status of 400 or above throws here, so those uploads end in the code 20000
                // branch and only statuses such as 201 or 3xx reach the else branch.
                inputStream = conn.getInputStream();

                int code = conn.getResponseCode();
                if (code == 200) {
                    responseText = getHttpResponse(inputStream);
                } else {
                    responseText = "{\"code\":" + code + "}";
                }

                Log.d("Upload", "HTTP Response " + code);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // JSONObject.quote escapes the text and adds the quotes, so the result stays valid
            // JSON.
            responseText = "{\"code\":20000,\"text\":" + JSONObject.quote(e.toString()) + "}";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (break_points != null) {
                try {
                    break_points.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseText;
    }

    /**
     * Like the plain upload, but with 4096-byte blocks, no timeouts, no redirects, and progress
     * pushed to the JavaScript callback at most about every 100 ms.
     */
    public static String upload(String apiPath, String fileName, Activity context, String callbackName, int curFile, int totalFiles) {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        OutputStream break_points = null;
        FileInputStream fis = null;
        String responseText = "";

        File file = new File(fileName);
        if (!file.exists()) {
            return "{\"code\":20001,\"text\":\"Invalid file\"}";
        }

        if (speedInitialized == 0) {
            speedInitialized = 1;
            lastTime = System.currentTimeMillis();
            Speed.initSpeedInfo(lastTime);
        }

        try {
            // Cannot return null here unless the file vanished after the check above.
            conn = initFileConnection(apiPath, file);
            fis = new FileInputStream(file);

            break_points = conn.getOutputStream();

            byte[] buf = new byte[TRANSFER_BLOCK_SIZE];
            int len;

            while ((len = fis.read(buf)) != -1) {
                break_points.write(buf, 0, len);
                break_points.flush();

                // Example: if 30 blocks go out before 100 ms pass, progressBytes reaches 30 × 4096
                // = 122880 and that is the "size" of the next report.
                progressBytes += len;

                long curTime = System.currentTimeMillis();
                // 两次进度回调间隔至少 100ms
                if (curTime - lastTime > 100) {
                    // Speed is worked out from the bytes of this window only; the log value
                    // divides it by 1024 twice, so 2097152 shows as "2.00".
                    long speed = Speed.calculateSpeed(progressBytes);
                    DecimalFormat df = new DecimalFormat("0.00");    //此格式表示取小数点后两位四舍五入
                    Log.d("Speed", "当前速度：" + df.format((double) speed / 1024 / 1024) + " MB/s");

                    updateJsFunction(context, callbackName, curFile, totalFiles, fileName, progressBytes, speed, 1);

                    progressBytes = 0;
                    // The new window starts after the callback, so time spent in the callback does
                    // not shorten the next window.
                    lastTime = System.currentTimeMillis();
                }
            }

            inputStream = conn.getInputStream();
            int code = conn.getResponseCode();
            if (code == 200) {
                responseText = getHttpResponse(inputStream);

                // The final report sends the leftover bytes of the last window, so on success the
                // "size" values of one file sum to its length.
                long speed = Speed.calculateSpeed(progressBytes);
                DecimalFormat df = new DecimalFormat("0.00");    //此格式表示取小数点后两位四舍五入
                Log.d("Speed", "当前速度：" + df.format((double) speed / 1024 / 1024) + " MB/s");

                updateJsFunction(context, callbackName, curFile, totalFiles, fileName, progressBytes, speed, 1);

                progressBytes = 0;
                lastTime = System.currentTimeMillis();
            } else {
                // A non-200 status sends no final report, and the leftover count is cleared in
                // finally.
                responseText = "{\"code\":" + code + "}";
            }

            Log.d("Upload", "HTTP Response " + code);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures here report code 20001, the same code used for a missing file.
            responseText = "{\"code\":20001,\"text\":" + JSONObject.quote(e.toString()) + "}";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (break_points != null) {
                try {
                    break_points.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
            // A failed or refused upload leaves no bytes to count toward the next file.
            progressBytes = 0;
        }

        return responseText;
    }
}
