/*
 * Prepares page bitmaps for the print head. getTrimming says how many dots to cut so a page fits
 * the head, and toRows rotates, crops and thresholds a bitmap into packed rows in the form
 * DataProcess.rowPackets takes.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;

/** Page geometry and the 1-bit rendering of page bitmaps. */
public final class BitmapFileUtils {
    public static final int CUTTING_POSITION_BOTH_SIDES = 0;
    public static final int CUTTING_POSITION_RIGHT = 1;

    private BitmapFileUtils() {
    }

    /**
     * Dots to cut so that the bitmap's side across the print head (its height when sliceType is
     * 90 or 270) fits printWidth: per side, rounded up, for BOTH_SIDES; all from the right for
     * RIGHT; 0 when it fits.
     */
    public static int getTrimming(int sliceType, int bitmapWidth, int bitmapHeight, int position, float printWidth) {
        int across = (sliceType == 90 || sliceType == 270) ? bitmapHeight : bitmapWidth;
        // Example: across 400 and printWidth 384 give 16, which means 8 per side or 16 from the
        // right; an excess of 17 gives 9 per side. Any position other than BOTH_SIDES cuts
        // everything from the right.
        int excess = (int) Math.ceil(across - printWidth);
        if (excess <= 0) {
            return 0;
        }
        return position == CUTTING_POSITION_BOTH_SIDES ? (excess + 1) / 2 : excess;
    }

    /**
     * The bitmap turned clockwise by rotate degrees, cut by region {top, left, bottom, right}
     * and made 1-bit rows: a set bit is a dark dot, the row's first dot in the high bit.
     */
    public static byte[][] toRows(Bitmap bitmap, int rotate, int[] region) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean turned = rotate == 90 || rotate == 270;
        // region applies in the turned frame; a region larger than the image clamps to 0 rows or
        // columns.
        int cols = Math.max(0, (turned ? h : w) - region[1] - region[3]);
        int count = Math.max(0, (turned ? w : h) - region[0] - region[2]);
        byte[][] rows = new byte[count][(cols + 7) / 8];
        for (int r = 0; r < count; r++) {
            int y = r + region[0];
            for (int c = 0; c < cols; c++) {
                int x = c + region[1];
                // For 90, turned pixel (x,y) comes from source (y, h-1-x); rotate values other
                // than 90, 180 and 270 leave the image unturned.
                int sx = rotate == 90 ? y : rotate == 180 ? w - 1 - x : rotate == 270 ? w - 1 - y : x;
                int sy = rotate == 90 ? h - 1 - x : rotate == 180 ? h - 1 - y : rotate == 270 ? x : y;
                if (isDark(px[sy * w + sx])) {
                    // Column 9 sets byte 1 with mask 0x40; unused bits in a row's last byte stay
                    // 0.
                    rows[r][c >> 3] |= (byte) (0x80 >> (c & 7));
                }
            }
        }
        return rows;
    }

    private static boolean isDark(int argb) {
        if ((argb >>> 24) < 128) {
            return false;
        }
        // Alpha below 128 counts as paper. With weights per thousand, pure red gives 76 and is
        // dark, while gray 128 gives exactly 128 and is not.
        int lum = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
        return lum < 128;
    }
}
