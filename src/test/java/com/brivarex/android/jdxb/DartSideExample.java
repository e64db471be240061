/*
 * Drives one DartSide from a script file, line by line, in file order. Each line that is not blank
 * and not a comment is split into a first word and the rest. The word picks either a simulated
 * host action or a method call. Because every line goes through the same DartSide, a request left
 * pending by a call is what a later ! line answers. Everything DartSide emits is printed to
 * standard out, and nothing is asserted.
 */
package com.brivarex.android.jdxb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Dart side's example: starts the app and sends the method calls read from the file named by
 * the system property calls (README: mvn -B test -Pexample -Dcalls=FILE). A line is METHOD or
 * METHOD {json args}; # starts a comment; ! lines are what the host or the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {

    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide(System.out::println);
        // When -Dcalls is absent, getProperty returns null and Paths.get throws, so the test fails
        // before any call is made.
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splitting into at most two parts keeps a JSON argument whole even when it holds
            // spaces, e.g. login {"a": 1} gives login and {"a": 1}.
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            switch (parts[0]) {
                case "!wait":
                    // The wait is given in seconds and may be fractional: !wait 0.25 runs DartSide
                    // for 250 ms, and the cast drops any part below a millisecond.
                    dart.runFor((long) (Double.parseDouble(rest) * 1000));
                    break;
                case "!vpn":
                    // Only the exact word ok grants consent; anything else, an empty rest
                    // included, refuses it.
                    dart.answerVpnConsent("ok".equals(rest));
                    break;
                case "!grant":
                case "!deny":
                    dart.answerPermissions("!grant".equals(parts[0]));
                    break;
                case "!wechat":
                    dart.answerWeChat(rest);
                    break;
                case "!network":
                    dart.switchNetwork(rest);
                    break;
                case "!service":
                    dart.startService(rest);
                    break;
                case "!udp":
                    String[] peer = rest.split("\\s+", 2);
                    // The first token must be an integer port or parseInt throws; the payload
                    // after it may be empty.
                    dart.udp(Integer.parseInt(peer[0]), peer.length > 1 ? peer[1] : "");
                    break;
                case "!photos":
                    dart.putPhotos(Paths.get(rest));
                    break;
                default:
                    if (parts[0].startsWith("!")) {
                        System.out.println("unknown host action: " + line);
                    } else {
                        // A method name with nothing after it passes null arguments rather than an
                        // empty map.
                        dart.call(parts[0], rest.isEmpty() ? null : DartSide.fromJson(new JSONObject(rest)));
                    }
            }
        }
    }
}
