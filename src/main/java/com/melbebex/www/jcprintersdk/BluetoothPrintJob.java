/*
 * Prints pages on a Bluetooth printer. startJob stores the callback and sets jobState to 1.
 * commitData stores the page and runs printPages on the calling thread. That method draws the
 * page's bitmap again and again until the page is finished, currentPage is replaced, or cancelJob
 * sets jobState to 0. After each draw the page advances, and a progress report with the current
 * page and quantity indices is posted to handler. The lock object keeps each draw and cancelJob's
 * state change from overlapping. startJob must run before commitData, because printPages only
 * loops while jobState is 1 and it reports through the stored callback.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

import zpSDK.zpSDK.zpBluetoothPrinter;

/** 蓝牙打印任务 */
public class BluetoothPrintJob extends PrintJobBase {
    /**
     * This printer receives every drawBitmap call, and it is fixed when the object is built.
     */
    public final zpBluetoothPrinter printer;
    /**
     * The page being printed. It is null after cancelJob, which is also what makes the printing
     * loop stop.
     */
    public PagePrintTask currentPage;

    public BluetoothPrintJob(zpBluetoothPrinter printer, Context context) {
        this.printer = printer;
    }

    @Override
    public void startJob(
            GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.callback = callback;
        jobState = 1;
    }

    @Override
    public void commitData(PagePrintTask record, String filePath, String charSet) {
        currentPage = record;
        printPages();
    }

    public final void printPages() {
        // currentPage must be non-null and hold a Bitmap here. The loop works on this page, so a
        // cancel that clears currentPage only ends the loop at its next check.
        final PagePrintTask page = currentPage;
        Bitmap bitmap = (Bitmap) page.content;
        // The loop stops when one of three things happens: another page has been committed, the
        // page says it is finished, or cancelJob has set jobState to 0.
        while (currentPage == page && !page.isFinished() && jobState == 1) {
            LogcatSdkLogger.logDebug("BluetoothPrintJob", "printPage", "drawBitmap begin");
            synchronized (lock) {
                LogcatSdkLogger.logDebug(
                        "BluetoothPrintJob",
                        "printPage",
                        "bitmap width:"
                                + bitmap.getWidth()
                                + " ,height: "
                                + bitmap.getHeight()
                                + "labelType:"
                                + labelType);
                // The whole bitmap is drawn from the origin, with the label type that setLabelType
                // mapped earlier.
                printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, labelType);
                // Sleeps delayFactor times 32 ms after each draw; for example, a delayFactor of 2
                // gives 64 ms.
                SystemClock.sleep((int) page.delayFactor * 32);
                try {
                    // wait releases the lock for up to 10 ms, so cancelJob can take it between
                    // draws. An interrupt is put back on the thread, not lost.
                    lock.wait(10L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            LogcatSdkLogger.logDebug("BluetoothPrintJob", "printPage", "drawBitmap end");
            // Each pass moves the page forward, and isFinished eventually ends the loop.
            page.advance();
            // The Runnable reads the page's indices when it runs, not when it is posted, so it
            // reports the indices current at that moment.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            OnPrintProgress onPrintProgress = new OnPrintProgress();
                            onPrintProgress.pageIndex = page.getPageIndex();
                            onPrintProgress.quantityIndex = page.getQuantityIndex();
                            callback.sdkCallback(onPrintProgress);
                        }
                    });
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        // jobState changes under the lock, so a draw cannot be running at that moment. The loop
        // sees 0 at its next check.
        synchronized (lock) {
            jobState = 0;
            super.resetJob();
        }
        currentPage = null;
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        // Ending a job has nothing to send here and always reports success.
        return true;
    }

    @Override
    public int getPageIndex() {
        // The page index is always 0 for this job.
        return 0;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return currentPage;
    }

    /**
     * Maps input codes 1, 2, 3 and 4 to the printer values 1, 5, 0 and 4, and returns 0. Any other
     * code stores -3 and returns -3.
     */
    public int setLabelType(int labelType) {
        switch (labelType) {
            case 1:
                this.labelType = 1;
                break;
            case 2:
                this.labelType = 5;
                break;
            case 3:
                this.labelType = 0;
                break;
            case 4:
                this.labelType = 4;
                break;
            default:
                this.labelType = -3;
                return -3;
        }
        return 0;
    }

    public int getDotsPerMm() {
        return 8;
    }

    @Override
    public int mm2Pix(double mm) {
        // Converts millimetres to dots at 8 per mm and rounds any fraction of at least 1e-10 up.
        // For example, 1.3 mm gives 10.4, which becomes 11, and 2 mm gives exactly 16.
        double dots = mm * 8.0;
        // 有小数部分时向上取整
        return (int) (dots - Math.floor(dots) >= 1e-10 ? (int) dots + 1 : dots);
    }

    @Override
    public int getWidth() {
        // The printable width is 8 times 74, which is 592 dots.
        return getDotsPerMm() * 74;
    }

    public double getLabelScale(int labelType) {
        // Only stored label type 5 (set by input code 2) gives 40; every other type gives 0.
        if (labelType == 5) {
            return 40;
        }
        return 0;
    }

    @Override
    public int[] getTrimmingRegion(int sliceType, int bitmapWidth, int bitmapHeight, int dataLength) {
        int[] ints = new int[4];
        // The trimming length is measured against the 592-dot width, with trimming on the right
        // side.
        int trimmingLength =
                BitmapFileUtils.getTrimming(
                        sliceType,
                        bitmapWidth,
                        bitmapHeight,
                        BitmapFileUtils.CUTTING_POSITION_RIGHT,
                        getWidth());
        // The label scale is cast straight into the first entry, so type 5 gives a region of 40,
        // 0, 0, trimming length.
        ints[0] = (int) getLabelScale(labelType);
        ints[1] = 0;
        ints[2] = 0;

        ints[3] = trimmingLength;

        return ints;
    }
}
