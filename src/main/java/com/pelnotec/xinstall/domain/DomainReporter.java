/*
 * report builds the JSON body on the caller's thread, then send posts it either on a new thread or
 * inline, depending on the shared async flag. The reply is only logged, and callers learn nothing
 * of the outcome. DomainProvider's domain has to be set before a report is sent.
 */
package com.pelnotec.xinstall.domain;

import com.pelnotec.xinstall.core.util.SdkLogger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Sends the domain check report to the current domain, on a thread of its own when async, at once
 * otherwise. A domain without a scheme takes the system property xinstall.scheme (https).
 */
public final class DomainReporter {
    /**
     * The flag is volatile and shared by all callers. After setAsync(false), a report blocks the
     * calling thread through connect, write and read.
     */
    private static volatile boolean async = true;

    private DomainReporter() {
    }

    public static void setAsync(boolean value) {
        async = value;
    }

    public static void report(final String apiKey, IdentityHashMap<String, String> data, String result, String timestamp) {
        final JSONObject body = new JSONObject();
        try {
            // The fixed keys go in first, so an entry in data named apiKey, result or timestamp
            // replaces them.
            body.put("apiKey", apiKey).put("result", result).put("timestamp", timestamp);
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // data is an IdentityHashMap, so two distinct but equal key strings can both
                    // be present; whichever is put here last wins in the JSON.
                    body.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            SdkLogger.error("report: " + e.getMessage());
            // If building the body fails, the report is logged and dropped, not sent.
            return;
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                send(body.toString());
            }
        };
        if (async) {
            new Thread(send).start();
        } else {
            send.run();
        }
    }

    private static void send(String body) {
        String domain = DomainProvider.getDomain();
        String urlStr = (domain.startsWith("http") ? domain : System.getProperty("xinstall.scheme", "https") + "://" + domain)
                + "/xinstall/app/report/domain";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // The connect and read timeouts are 5 seconds each.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the exchange. Only the status is logged; the body is not
            // read.
            SdkLogger.info("report " + urlStr + ": " + conn.getResponseCode());
        } catch (Exception e) {
            SdkLogger.error("report " + urlStr + ": " + e.getMessage());
        }
    }
}
