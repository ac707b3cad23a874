/*
 * Holds the print settings for a printer whose print head is 576 dots wide, at 8 dots per
 * millimetre, and shares a single lazily created instance. getTrimmingRegion finds the right-side
 * trimming length with BitmapFileUtils. It then adds a margin from getScale, converted to dots by
 * mm2Pix. startPage sends the page-start command and throws if the device reports a failure.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B3sPrintTask extends PrintTaskBase {

  public static B3sPrintTask instance;

  @Override
  public float getDpi() {
    return 8f;
  }

  @Override
  public int getWidth() {
    return 576;
  }

  /**
   * Only scale mode 2 gives a margin, which is 6; every other mode gives 0, so the region's first
   * entry becomes mm2Pix(0).
   */
  public double getScale(int scaleMode) {
    if (scaleMode == 2) {
      return 6;
    }
    return 0;
  }

  @Override
  public int[] getTrimmingRegion(
      int scaleMode, int sliceType, double bitmapWidth, double bitmapHeight) {
    int trimmingLength =
        BitmapFileUtils.getTrimming(
            sliceType,
            (int) bitmapWidth,
            (int) bitmapHeight,
            BitmapFileUtils.CUTTING_POSITION_RIGHT,
            getWidth());
    double scale = getScale(scaleMode);
    // For a 90 or 270 slice the bitmap width is checked against the margin; for any other slice
    // the height is checked. For example, a height of 4 with mode 2 (margin 6) throws 6145.
    if (sliceType == 90 || sliceType == 270) {
      if (bitmapWidth < scale) {
        throw new JCPrinter.PrinterException(6148);
      }
    } else if (bitmapHeight < scale) {
      throw new JCPrinter.PrinterException(6145);
    }
    // The region is ordered as margin in dots, 0, 0, trimming length.
    return new int[]{mm2Pix(scale), 0, 0, trimmingLength};
  }

  @Override
  public void startPage() {
    int startRet = DataSend.printPageStartInstructionSend(is_rotate, commandContext, 16,  mDeviceAdapter);
    if (startRet != 0) {
      // threadState is set to 4 before the throw, so code that reads the shared state sees the
      // failure.
      threadState.set(4);
        throw new JCPrinter.PrinterException(5637);
    }

    LogcatSdkLogger.logInfo("B3SPrintTask","sendPageStart","页开始成功");
  }

  @Override
  public boolean isPageStartSupported() {
    return true;
  }

  /**
   * The total quantity is ignored by this task.
   */
  @Override
  public void setTotalQuantityOfPrints(int n) {
  }

  public static B3sPrintTask getInstance() {
    if (instance == null) {
      synchronized (B3sPrintTask.class) {
        if (instance == null) {
          instance = new B3sPrintTask();
        }
      }
    }
    return instance;
  }


}
