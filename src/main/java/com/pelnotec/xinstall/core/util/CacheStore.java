/*
 * getInstance gives one shared store per type and name, loaded from its file on first use. get
 * checks an entry's companion expiry, and put writes the value and its expiry, then saves the
 * whole file. Both are synchronized on the store and getInstance on the class, so every thread
 * sees one object per file.
 */
package com.pelnotec.xinstall.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A small key-value store kept in a file across runs; each entry lives for its time-to-live and
 * then reads as null. The folder is the system property xinstall.cache.dir (the temporary folder
 * by default).
 */
public final class CacheStore {
    /**
     * Keyed like "default-name", this map keeps every store alive for the rest of the process.
     */
    private static final Map<String, CacheStore> INSTANCES = new HashMap<>();
    private final File file;
    private final Properties entries = new Properties();

    private CacheStore(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                // A failed read is logged and the store starts empty.
                entries.load(in);
            } catch (IOException e) {
                SdkLogger.error("cache " + file + ": " + e.getMessage());
            }
        }
    }

    public static synchronized CacheStore getInstance(StoreType type, String name) {
        // StoreType.DEFAULT with the name "ids" gives the key "default-ids" and the file
        // default-ids.properties.
        String key = type.name().toLowerCase() + "-" + name;
        CacheStore store = INSTANCES.get(key);
        if (store == null) {
            File dir = new File(System.getProperty("xinstall.cache.dir", System.getProperty("java.io.tmpdir")));
            store = new CacheStore(new File(dir, key + ".properties"));
            INSTANCES.put(key, store);
        }
        return store;
    }

    /** The value, or null when absent or past its time-to-live. */
    public synchronized String get(String key) {
        String value = entries.getProperty(key);
        // Each value has a companion key ending in ".expires" that holds an absolute time in
        // milliseconds.
        String expiry = entries.getProperty(key + ".expires");
        // An entry still reads at exactly the stored millisecond and reads null from the next one
        // on.
        if (value == null || expiry == null || Long.parseLong(expiry) < System.currentTimeMillis()) {
            return null;
        }
        return value;
    }

    public synchronized void put(String key, String value, long ttlSeconds) {
        entries.setProperty(key, value);
        // With ttlSeconds 60 at time t, the stored expiry is t + 60000.
        entries.setProperty(key + ".expires", String.valueOf(System.currentTimeMillis() + ttlSeconds * 1000));
        // The folder is created if needed, and each put rewrites the whole file with every entry,
        // old and new.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            entries.store(out, null);
        } catch (IOException e) {
            SdkLogger.error("cache " + file + ": " + e.getMessage());
        }
    }
}
