/*
 * Runs DomainManager's two check passes against one loopback HttpServer. Its health handler
 * answers 200 only for hosts, without their port, that are in the healthy set. The first pass
 * finds d1.test and d3.test down and picks d2.test from the CDN list, cached as online_domains;
 * its results are drained and reported. The second pass, with nothing healthy, falls back to the
 * default d1.test, cached as last_used_domain. Both passes share static DomainManager state and
 * system properties, so they run in this order.
 */
package com.pelnotec.xinstall.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnotec.xinstall.core.util.CacheStore;
import com.pelnotec.xinstall.core.util.StoreType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** DomainManager allows two check passes per class load: both run here, in order. */
@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failoverCdnListReportAndDefault() throws Exception {
        // A concurrent set, because the server's handler threads read it while the test thread
        // changes it.
        Set<String> healthy = ConcurrentHashMap.newKeySet();
        List<String> reports = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xinstall/app/check/health", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The Host header carries a port, so only the part before the colon is matched; a
            // header with no colon would make substring throw.
            exchange.sendResponseHeaders(healthy.contains(host.substring(0, host.indexOf(':'))) ? 200 : 503, -1);
            exchange.close();
        });
        int port = server.getAddress().getPort();
        // The CDN body is six x characters followed by Base64 of the list, with spaces and a
        // trailing comma around its one entry; the pass must still come out with exactly d2.test
        // and the port.
        byte[] cdn = ("xxxxxx" + Base64.getEncoder().encodeToString((" d2.test:" + port + " , ").getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/cdn/domains", exchange -> {
            exchange.sendResponseHeaders(200, cdn.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cdn);
            }
        });
        server.createContext("/xinstall/app/report/domain", exchange -> {
            reports.add(exchange.getRequestHeaders().getFirst("Host") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The cache directory is a fresh temporary folder, so no cached domain from another run
        // takes part.
        System.setProperty("xinstall.cache.dir", folder.getRoot().getPath());
        System.setProperty("xinstall.domain.default", "d1.test:" + port);
        System.setProperty("xinstall.domain.builtin", "d1.test:" + port + ",d3.test:" + port);
        System.setProperty("xinstall.cdn.url", "http://127.0.0.1:" + port + "/cdn/domains");
        System.setProperty("xinstall.scheme", "http");
        try {
            DomainManager.setBaseDomain("http://api");
            // Only d2.test, which comes only from the CDN list, is healthy in the first pass.
            healthy.add("api.d2.test");
            DomainManager.reset();
            DomainManager.checkDomains();
            assertEquals("d2.test:" + port, DomainManager.getDomain());
            assertEquals("d2.test:" + port, CacheStore.getInstance(StoreType.DEFAULT, "Xinstall").get("online_domains"));

            List<DomainCheckResult> results = DomainManager.drainResults();
            // Three results come back, the last one a success; draining empties them, so a second
            // drain is empty.
            assertEquals(3, results.size());
            assertEquals(DomainStatus.SUCCESS, results.get(2).status);
            assertTrue(DomainManager.drainResults().isEmpty());
            DomainManager.reportFailedDomains("key1", results, new IdentityHashMap<>());
            // One report is posted, to the chosen d2.test host, with a body naming d1.test and
            // d3.test but not d2.test.
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).startsWith("d2.test:" + port));
            assertTrue(reports.get(0).contains("d1.test") && reports.get(0).contains("d3.test"));
            assertFalse(reports.get(0).substring(reports.get(0).indexOf(' ')).contains("d2.test"));

            // Clearing the set makes every domain fail in the second pass.
            healthy.clear();
            DomainManager.reset();
            DomainManager.checkDomains();
            // With no healthy domain, the default d1.test is used and stored as last_used_domain.
            assertEquals("d1.test:" + port, DomainManager.getDomain());
            assertEquals("d1.test:" + port, CacheStore.getInstance(StoreType.DEFAULT, "Xinstall").get("last_used_domain"));
        } finally {
            server.stop(0);
        }
    }
}
