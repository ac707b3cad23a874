/*
 * Per-query read contract. TypePrinterInfoGetter implements it with one request per call, and
 * JCPrinter wraps each call so that a thrown code lands in the result's code field.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import java.io.InputStream;
import java.io.OutputStream;

/** Reads the printer's information; failures throw JCPrinter.PrinterException. */
public interface PrinterInfoGetter {
    int getElectricity(OutputStream out, InputStream in);

    String getDeviceSn(OutputStream out, InputStream in);

    String getSoftWareVersion(OutputStream out, InputStream in);

    String getHardWareVersion(OutputStream out, InputStream in);

    int getAutoShutDownTime(OutputStream out, InputStream in);

    int getDeviceVoice(OutputStream out, InputStream in);

    int getBluetoothDeviceVoice(OutputStream out, InputStream in);
}
