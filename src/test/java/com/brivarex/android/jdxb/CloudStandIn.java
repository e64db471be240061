/*
 * Runs a CloudApiServer on loopback for each test and keeps its files in a fresh temporary folder.
 */
package com.brivarex.android.jdxb;

import com.brivarex.android.jdxb.req.Req;

import org.junit.rules.ExternalResource;

import java.nio.file.Files;
import java.nio.file.Path;

import cloud.CloudApiServer;

/** The cloud API's stand-in on loopback for one test, with the app pointed at it. */
public class CloudStandIn extends ExternalResource {
    public Path folder;
    public CloudApiServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("cloud");
        // Port 0 lets the system pick a free port, which server.port() then reports for the base
        // URL.
        server = new CloudApiServer(0, folder);
        System.setProperty(Req.BASE_PROPERTY, "http://127.0.0.1:" + server.port());
    }

    @Override
    protected void after() {
        server.stop();
        // Cleared so that a later test does not reach this stopped server.
        System.clearProperty(Req.BASE_PROPERTY);
    }
}
