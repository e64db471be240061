/*
 * A JUnit rule. Before each test it creates a temporary folder and a BackupServer on it, and after
 * the test it stops the server. photo writes a media file with a chosen size and modification
 * time.
 */
package com.brivarex.android.jdxb;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import backup.BackupServer;

/** The device backup server's stand-in on loopback for one test, and local photos to back up. */
public class BackupStandIn extends ExternalResource {
    public Path folder;
    public BackupServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("backup");
        // Port 0 lets the system choose a free port, and host() asks the server which port it got.
        server = new BackupServer(0, folder);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String host() {
        return "127.0.0.1:" + server.port();
    }

    /** A file of size bytes under dir/album, modified at time (ms). */
    public static File photo(File dir, String album, String name, int size, long time) throws Exception {
        Path path = dir.toPath().resolve(album).resolve(name);
        Files.createDirectories(path.getParent());
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes depend on the name's hash, so two files of equal size but different names
            // have different content.
            bytes[i] = (byte) (i * 31 + name.hashCode());
        }
        Files.write(path, bytes);
        // The time is set after writing, because the write itself would otherwise replace it.
        Files.setLastModifiedTime(path, FileTime.fromMillis(time));
        return path.toFile();
    }
}
