/*
 * Per-setting write contract, implemented by TypePrinterInfoSetter through DataSend.ack and
 * wrapped by JCPrinter, which stores the returned code in each result.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import java.io.InputStream;
import java.io.OutputStream;

/** Changes the printer's settings; each returns 0 when the printer took it, -3 refused, -1 no reply. */
public interface PrinterInfoSetter {
    int setAutoShutDownTime(int level, OutputStream out, InputStream in);

    int setDeviceVoice(int level, OutputStream out, InputStream in);

    int setBluetoothVoice(int level, OutputStream out, InputStream in);

    int paperCalibration(int type, OutputStream out, InputStream in);
}
