/*
 * Holds the settings for a 96-dot printer at 8 dots per mm. It has no margin and trims evenly from
 * both sides. The single instance is created lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PrinterProfile96 extends SimpleProfileBase {
    public static PrinterProfile96 instance;

    @Override
    public float getDpi() {
        return 8f;
    }

    @Override
    public int getWidth() {
        return 96;
    }

    @Override
    public int[] getTrimmingRegion(int scaleMode, int sliceType, double bitmapWidth, double bitmapHeight) {
        int trimmingLength = BitmapFileUtils.getTrimming(sliceType, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getWidth());
        // A positive trimming length fills the second and fourth entries; otherwise all four
        // entries are 0.
        if (trimmingLength > 0) {
            return new int[]{0, trimmingLength, 0, trimmingLength};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    public static PrinterProfile96 getInstance() {
        if (instance == null) {
            synchronized (PrinterProfile96.class) {
                if (instance == null) {
                    instance = new PrinterProfile96();
                }
            }
        }
        return instance;
    }
}
