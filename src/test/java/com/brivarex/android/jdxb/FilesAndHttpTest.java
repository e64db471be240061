/*
 * Checks that openBrowser, openFile, shareFile and sendHttpRequest, called through DartSide, start
 * the expected intents or make real HTTP requests. Started activities are read back from
 * DartSide's startedActivities list. The file intents are unwrapped from the outer started intent
 * through its EXTRA_INTENT extra. The HTTP case runs a JDK HttpServer on a free loopback port that
 * echoes what it received, so the reply's data shows exactly what was sent.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesAndHttpTest {

    /**
     * Builds the one-entry argument map that openFile and shareFile take; the map stays mutable so
     * the share case can add text and title.
     */
    private static Map<String, Object> path(String path) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        return args;
    }

    /**
     * Returns the intent carried in EXTRA_INTENT of the most recently started activity, so it
     * assumes the latest start wraps the real intent; it throws if nothing was started or the
     * activity has no extras.
     */
    private static Intent last(DartSide dart) {
        return (Intent) dart.startedActivities.get(dart.startedActivities.size() - 1).getExtras().get(Intent.EXTRA_INTENT);
    }

    @Test
    public void openAndShareGoThroughTheFileProvider() throws Exception {
        DartSide dart = new DartSide(line -> { });
        // openBrowser replies an empty string and starts a view of the URL that is not wrapped,
        // which is why it is read with get(0) rather than last.
        assertEquals("", dart.call("openBrowser", DartSide.args("url", "https://example.com/help")).value);
        assertEquals("https://example.com/help", dart.startedActivities.get(0).getDataString());
        // The file is made to exist, unlike the missing path of the next test; a few bytes are
        // enough.
        File file = new File(dart.app.getFilesDir(), "report.pdf");
        Files.write(file.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));

        assertEquals(true, dart.call("openFile", path(file.getPath())).value);
        Intent view = last(dart);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file reaches the viewer as a content URI under the app's provider authority, never
        // as a file path, and the read-permission flag lets the receiver open it.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.brivarex.android.jdxb.provider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Map<String, Object> share = path(file.getPath());
        share.put("text", "see this");
        share.put("title", "Report");
        assertEquals(true, dart.call("shareFile", share).value);
        Intent send = last(dart);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared file travels as EXTRA_STREAM, again a content URI, with the text in
        // EXTRA_TEXT.
        assertEquals("content", ((Uri) send.getExtras().get(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("see this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openAndShareRefuseEmptyAndMissingPaths() {
        DartSide dart = new DartSide(line -> { });
        // An empty path is refused with INVALID_PATH, while a non-empty path to a missing file
        // fails with OPEN_FAILED or SHARE_FAILED.
        assertEquals("INVALID_PATH", dart.call("openFile", path("")).errorCode);
        assertEquals("OPEN_FAILED", dart.call("openFile", path("/no/such/file.txt")).errorCode);
        assertEquals("INVALID_PATH", dart.call("shareFile", path("")).errorCode);
        assertEquals("SHARE_FAILED", dart.call("shareFile", path("/no/such/file.txt")).errorCode);
    }

    @Test
    public void httpRequestRepliesStatusAndBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo joins method, Content-Type, X-Token and body with spaces. The asserted
            // string therefore shows that the sender set the JSON Content-Type itself and passed
            // on the custom header.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            DartSide dart = new DartSide(line -> { });
            Map<String, Object> args = new HashMap<>();
            args.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            args.put("method", "POST");
            // Headers are passed as a JSON string, not as a map.
            args.put("headers", "{\"X-Token\":\"t1\"}");
            args.put("body", "{\"a\":1}");
            // The reply value is a JSON string holding code and data.
            JSONObject reply = new JSONObject((String) dart.call("sendHttpRequest", args).value);
            assertEquals(201, reply.getInt("code"));
            assertEquals("POST application/json; charset=utf-8 t1 {\"a\":1}", reply.getString("data"));

            // Nothing is expected to listen on loopback port 1. The failed request still comes
            // back as a normal reply, with code 0 rather than an error code.
            args.put("url", "http://127.0.0.1:1/none");
            assertEquals(0, new JSONObject((String) dart.call("sendHttpRequest", args).value).getInt("code"));
        } finally {
            server.stop(0);
        }
    }
}
