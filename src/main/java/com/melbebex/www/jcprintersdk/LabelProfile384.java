/*
 * Holds the settings for a 384-dot label printer. It sends the page size with the length capped at
 * 384, and computes a trimming region cut evenly from both sides. The single instance is created
 * lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelProfile384 extends LabelProfileBase {
    public static LabelProfile384 instance;

    @Override
    public void setPageSize(PageInfo info) {
        // The length is capped at 384. For example, a length of 500 sends 384 and a length of 200
        // sends 200; the gap goes through unchanged.
        int labelLength = Math.min(384, info.length);
        //只传输有效的标签宽度
        int ret = DataSend.sendPageSize(info.gap, labelLength, is_rotate, commandContext, mDeviceAdapter);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }


    @Override
    public int[] getTrimmingRegion(int mode, int sliceType, double bitmapWidth, double bitmapHeight) {
        int trimmingLength = BitmapFileUtils.getTrimming(sliceType, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getWidth());
        // With a positive trimming length, the length fills the second and fourth entries and the
        // margin in dots fills the third. Otherwise only the margin is set.
        if (trimmingLength > 0) {
            int mm2Pix = mm2Pix(getScale(mode));
            return new int[]{0, trimmingLength, mm2Pix, trimmingLength};
        } else {
            return new int[]{0, 0, mm2Pix(getScale(mode)), 0};
        }
    }

    public static LabelProfileBase getInstance() {
        if (instance == null) {
            synchronized (LabelProfile384.class) {
                if (instance == null) {
                    instance = new LabelProfile384();
                }
            }
        }
        return instance;
    }
}
