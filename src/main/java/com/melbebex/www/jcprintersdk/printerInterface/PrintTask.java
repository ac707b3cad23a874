/*
 * Contract for a model's print job, obtained from PrinterFactory.createPrintTask. startJob takes
 * the callback and streams, commitData prints one page with its copies per call, and endJob and
 * cancelJob report success as a boolean.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

import java.io.InputStream;
import java.io.OutputStream;

/** A printer family's print job, driven by JCPrintApi. */
public interface PrintTask {
    void startJob(GlobalCallback callback, InputStream inputStream, OutputStream outputStream);

    /** Prints the page with all its copies; returns when they are done or the job stopped. */
    void commitData(PagePrintTask record, String filePath, String charSet);

    boolean endJob(OutputStream outputStream, InputStream inputStream);

    boolean cancelJob(OutputStream outputStream, InputStream inputStream);

    void setTotalQuantityOfPrints(int n);

    int getPageIndex();

    PagePrintTask getPagePrintTask();
}
