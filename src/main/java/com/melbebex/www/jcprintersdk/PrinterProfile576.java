/*
 * Holds the settings for a 576-dot printer at 8 dots per mm. It trims bitmaps on the right and
 * puts a 6 mm margin first in the region when scale mode is 2. The single instance is created
 * lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PrinterProfile576 extends DpiProfileBase {
    public static PrinterProfile576 instance;


    @Override
    public float getDpi() {
        return 8f;
    }

    @Override
    public int getWidth() {
        return 576;
    }

    /**
     * Only scale mode 2 gives a margin, which is 6; every other mode gives 0.
     */
    public double getScale(int scaleMode) {
        if (scaleMode == 2) {
            return 6;
        }
        return 0;
    }

    @Override
    public int[] getTrimmingRegion(int scaleMode, int sliceType, double bitmapWidth, double bitmapHeight) {
        int trimmingLength = BitmapFileUtils.getTrimming(sliceType, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getWidth());
        double scale = getScale(scaleMode);
        // A 90 or 270 slice is checked by width and any other slice by height. A side smaller than
        // the margin throws, so with mode 0 (margin 0) the check never fails.
        if (sliceType == 90 || sliceType == 270) {
            if (bitmapWidth < scale) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else if (bitmapHeight < scale) {
            throw new JCPrinter.PrinterException(6145);
        }
        // The margin in dots comes first, then 0, 0 and the right-side trimming length.
        return new int[]{mm2Pix(scale), 0, 0, trimmingLength};
    }

    public static PrinterProfile576 getInstance() {
        if (instance == null) {
            synchronized (PrinterProfile576.class) {
                if (instance == null) {
                    instance = new PrinterProfile576();
                }
            }
        }
        return instance;
    }
}
