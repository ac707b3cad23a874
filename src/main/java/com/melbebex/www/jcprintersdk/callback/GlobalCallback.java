/*
 * There is one untyped entry point, so receivers must test each event's class.
 */
package com.melbebex.www.jcprintersdk.callback;

/**
 * Receives what a print task reports: OnPrintProgress, OnPrintPause or a JCPrinter.PrinterException.
 */
public interface GlobalCallback {
    void sdkCallback(Object event);
}
