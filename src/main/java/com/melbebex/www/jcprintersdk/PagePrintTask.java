package com.melbebex.www.jcprintersdk;

import java.util.List;

/** One committed page: its content (a Bitmap), copies, and the raster made from it. */
public class PagePrintTask {
    public final Object content;
    public final int quantity;
    /** 1-based position of the page in its job. */
    public final int pageIndex;
    /** Rotation in degrees (0, 90, 180, 270). */
    public final int rotate;
    /** Feed time factor: one unit is about 32 ms of printing per copy. */
    public final double delayFactor;
    /** The page's row packets, one frame each, set when the task renders it. */
    public List<PageInfo.PacketData> packetData;
    private int quantityIndex;

    public PagePrintTask(Object content, int quantity, int pageIndex, int rotate, double delayFactor) {
        this.content = content;
        this.quantity = quantity;
        this.pageIndex = pageIndex;
        this.rotate = rotate;
        this.delayFactor = delayFactor;
    }

    /** One more copy done. */
    public synchronized void advance() {
        quantityIndex++;
    }

    public synchronized boolean isFinished() {
        return quantityIndex >= quantity;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public synchronized int getQuantityIndex() {
        return quantityIndex;
    }
}
