/*
 * A lazily created singleton: getIntance hands the same object to every caller.
 */
package com.brivarex.android.jdxb.lib;

/**
 * The process-wide cache of port mappings.
 */
public class MappingCache {
    private static volatile MappingCache instance;

    private MappingCache() {
    }

    public static MappingCache getIntance() {
        // Double-checked locking: the lock is taken only while instance is null, and volatile
        // makes the finished object visible to other threads.
        if (instance == null) {
            synchronized (MappingCache.class) {
                if (instance == null) {
                    instance = new MappingCache();
                }
            }
        }
        return instance;
    }
}
