/*
 * DEFAULT is the only kind; its lowercase name begins each store's key and file name.
 */
package com.pelnotec.xinstall.core.util;

/**
 * Where a CacheStore keeps its entries.
 */
public enum StoreType {
    DEFAULT
}
