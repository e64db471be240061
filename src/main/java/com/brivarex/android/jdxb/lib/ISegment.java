/*
 * Single-method contract: send data to an OutputStream, returning a long.
 */
package com.brivarex.android.jdxb.lib;

import java.io.OutputStream;

public interface ISegment {
    long send(OutputStream stream);
}
