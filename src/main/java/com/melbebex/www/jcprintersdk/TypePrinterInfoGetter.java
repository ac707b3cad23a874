/*
 * Answers each info query with one request on the link. ask sends the command through
 * DataSend.request and turns a silent or empty reply into a PrinterException with NO_REPLY;
 * request itself throws the printer's error code for an error reply. Numeric values are the
 * reply's first byte read unsigned, and text values are the whole reply decoded as US-ASCII.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads the printer's information with the link's get commands. */
public class TypePrinterInfoGetter implements PrinterInfoGetter {
    public TypePrinterInfoGetter(int type) {
    }

    /** The reply's data; no or an empty reply throws NO_REPLY. */
    private static byte[] ask(OutputStream out, InputStream in, byte cmd) {
        byte[] r = DataSend.request(out, in, cmd);
        // Rejecting an empty reply here lets callers index [0] without an
        // ArrayIndexOutOfBoundsException.
        if (r == null || r.length == 0) {
            throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
        }
        return r;
    }

    @Override
    public int getElectricity(OutputStream out, InputStream in) {
        // Only byte 0 counts, so a level is 0..255: a reply byte 0xFF gives 255, not -1.
        return ByteUtil.byte2int(ask(out, in, Command.GET_ELECTRICITY)[0]);
    }

    @Override
    public String getDeviceSn(OutputStream out, InputStream in) {
        // Every data byte becomes one character, and nothing is trimmed.
        return new String(ask(out, in, Command.GET_SN), StandardCharsets.US_ASCII);
    }

    @Override
    public String getSoftWareVersion(OutputStream out, InputStream in) {
        return new String(ask(out, in, Command.GET_SOFTWARE_VERSION), StandardCharsets.US_ASCII);
    }

    @Override
    public String getHardWareVersion(OutputStream out, InputStream in) {
        return new String(ask(out, in, Command.GET_HARDWARE_VERSION), StandardCharsets.US_ASCII);
    }

    @Override
    public int getAutoShutDownTime(OutputStream out, InputStream in) {
        return ByteUtil.byte2int(ask(out, in, Command.GET_AUTO_SHUTDOWN)[0]);
    }

    @Override
    public int getDeviceVoice(OutputStream out, InputStream in) {
        return ByteUtil.byte2int(ask(out, in, Command.GET_DEVICE_VOICE)[0]);
    }

    @Override
    public int getBluetoothDeviceVoice(OutputStream out, InputStream in) {
        return ByteUtil.byte2int(ask(out, in, Command.GET_BLUETOOTH_VOICE)[0]);
    }
}
