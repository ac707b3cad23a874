/*
 * Abstract sink for page packets: a subclass decides how allowPrintClear asks the printer over the
 * given streams and how writePacket puts one PageInfo.PacketData on outputStream, which the task
 * assigns first.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

import java.io.InputStream;
import java.io.OutputStream;

/** Writes a page's packets to the printer. */
public abstract class PrintWriterBase {
    /** The link the packets go to; set by the task before each write. */
    public OutputStream outputStream;

    /** 0 when the printer can take a page; -3 when it is busy, -1 when it does not answer. */
    public abstract int allowPrintClear(String object, OutputStream outputStream, InputStream inputStream, GlobalCallback callback);

    public abstract void writePacket(PageInfo.PacketData packetData);
}
