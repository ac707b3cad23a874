package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/** Jobs printed through a printer driver rather than the stream engine. */
public abstract class PrintJobBase implements PrintTask {
    public GlobalCallback callback;
    /** 1 while the job runs. */
    public volatile int jobState;
    public final Object lock = new Object();
    /** The driver's label type. */
    public int labelType = 1;
    /** Progress is reported on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void resetJob() {
        jobState = 0;
    }

    /** The driver counts nothing ahead. */
    @Override
    public void setTotalQuantityOfPrints(int n) {
    }

    public abstract int mm2Pix(double mm);

    public abstract int getWidth();

    public abstract int[] getTrimmingRegion(int sliceType, int bitmapWidth, int bitmapHeight, int dataLength);
}
