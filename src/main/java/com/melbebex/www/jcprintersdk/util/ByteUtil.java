/*
 * Reads a single byte unsigned: 0xFF gives 255, not -1.
 */
package com.melbebex.www.jcprintersdk.util;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The byte read unsigned, 0..255. */
    public static int byte2int(byte b) {
        return b & 0xFF;
    }
}
