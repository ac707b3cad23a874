package com.melbebex.www.jcprintersdk;

/** A rendered page as the printer is told about it. */
public class PageInfo {
    /** Gap (label) type of the paper. */
    public int gap;
    /** Width of the page's rows in dots. */
    public int length;

    public PageInfo(int gap, int length) {
        this.gap = gap;
        this.length = length;
    }

    /** Bytes sent to the printer in one write: one row packet (frame). */
    public static class PacketData {
        public final byte[] data;

        public PacketData(byte[] data) {
            this.data = data;
        }
    }
}
