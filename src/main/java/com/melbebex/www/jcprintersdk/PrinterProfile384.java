/*
 * Holds the settings for a 384-dot printer at 8 dots per mm. In scale mode 2 it gives a 1 mm
 * margin, it trims bitmaps from both sides, and it caps the page length it sends at 384. The
 * single instance is kept in a volatile field and created lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PrinterProfile384 extends DpiProfileBase {
    public static volatile PrinterProfile384 instance;

    @Override
    public float getDpi() {
        return 8f;
    }

    @Override
    public int getWidth() {
        return 384;
    }

    /**
     * Scale mode 2 gives a 1 mm margin, which becomes mm2Pix(1) in the region's third entry. Any
     * other mode gives 0.
     */
    public double getScale(int scaleMode) {
        if (scaleMode == 2) {
            return 1;
        }
        return 0;
    }


    @Override
    public int[] getTrimmingRegion(int scaleMode, int sliceType, double bitmapWidth, double bitmapHeight) {
        int trimmingLength = BitmapFileUtils.getTrimming(sliceType, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getWidth());
        // With a positive trimming length, the region is 0, length, margin, length. Otherwise it
        // is 0, 0, margin, 0.
        if (trimmingLength > 0) {
            int mm2Pix = mm2Pix(getScale(scaleMode));
            return new int[]{0, trimmingLength, mm2Pix, trimmingLength};
        } else {
            return new int[]{0, 0, mm2Pix(getScale(scaleMode)), 0};
        }
    }

    public static PrinterProfile384 getInstance() {
        if (instance == null) {
            synchronized (PrinterProfile384.class) {
                if (instance == null) {
                    instance = new PrinterProfile384();
                }
            }
        }
        return instance;
    }

    @Override

    public void setPageSize(PageInfo info) {
        // For example, a length of 450 is sent as 384. A non-zero reply from sendPageSize throws.
        int labelLength = Math.min(384, info.length);  //只传输有效的标签宽度
        int ret = DataSend.sendPageSize(info.gap, labelLength, is_rotate,commandContext,mDeviceAdapter);
        if (ret != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

}
