/*
 * Turns each setting into one DataSend.ack exchange that carries the value as a single byte, and
 * returns ack's code: 0 accepted, -3 refused, -1 no reply. An error reply escapes as a
 * PrinterException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/** Changes the printer's settings with the link's set commands. */
public class TypePrinterInfoSetter implements PrinterInfoSetter {
    public TypePrinterInfoSetter(int type) {
    }

    @Override
    public int setAutoShutDownTime(int level, OutputStream out, InputStream in) {
        // The cast keeps only the low 8 bits, so 256 arrives as 0 and -1 as 255.
        return DataSend.ack(out, in, Command.SET_AUTO_SHUTDOWN, (byte) level);
    }

    @Override
    public int setDeviceVoice(int level, OutputStream out, InputStream in) {
        return DataSend.ack(out, in, Command.SET_DEVICE_VOICE, (byte) level);
    }

    @Override
    public int setBluetoothVoice(int level, OutputStream out, InputStream in) {
        return DataSend.ack(out, in, Command.SET_BLUETOOTH_VOICE, (byte) level);
    }

    @Override
    public int paperCalibration(int type, OutputStream out, InputStream in) {
        return DataSend.ack(out, in, Command.PAPER_CALIBRATION, (byte) type);
    }
}
