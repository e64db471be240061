/*
 * Runs DomainManager against a loopback HttpServer and prints what happens, without asserting.
 * Configuration is set through xinstall system properties before checkDomains runs. The CDN URL
 * points at a path that no handler serves. After the check, each result is printed, then
 * reportFailedDomains posts the failures, and the report handler prints the host and body it
 * received.
 */
package com.pelnotec.xinstall.domain;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * DomainManager's example, as for a library (README: mvn -B -q test -Pexample -Dtest=DomainManagerExample).
 * Health endpoints on loopback for the test names of src/test/resources/hosts: the default domain
 * d1.test is down, the built-in list's d3.test answers; the failures are reported to the domain chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainManagerExample {

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xinstall/app/check/health", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            System.out.println("health check of " + host);
            // Only a Host starting with api.d3.test: gets 200, every other host gets 503; the
            // length -1 sends the status with no body.
            exchange.sendResponseHeaders(host.startsWith("api.d3.test:") ? 200 : 503, -1);
            exchange.close();
        });
        server.createContext("/xinstall/app/report/domain", exchange -> {
            System.out.println("report to " + exchange.getRequestHeaders().getFirst("Host") + ": "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Each run gets a fresh temporary cache directory.
        System.setProperty("xinstall.cache.dir", Files.createTempDirectory("xinstall").toString());
        System.setProperty("xinstall.domain.default", "d1.test:" + port);
        System.setProperty("xinstall.domain.builtin", "d1.test:" + port + ",d3.test:" + port);
        System.setProperty("xinstall.cdn.url", "http://127.0.0.1:" + port + "/no-cdn-list");
        System.setProperty("xinstall.scheme", "http");

        DomainManager.setBaseDomain("http://api");
        DomainManager.reset();
        DomainManager.checkDomains();
        System.out.println("domain: " + DomainManager.getDomain());
        List<DomainCheckResult> results = DomainManager.drainResults();
        for (DomainCheckResult result : results) {
            System.out.println("  " + result.domain + " " + result.status);
        }
        // The results are drained once and then reported; as DomainManagerTest shows, a second
        // drain would return none.
        DomainManager.reportFailedDomains("example-key", results, new IdentityHashMap<>());
        server.stop(0);
    }
}
