/*
 * Writes each page packet to the printer's output stream, then sleeps for a delay taken from a
 * count byte inside that same packet, so the pacing follows the packet's content. A failed write
 * becomes a PrinterException with the IO_ERROR code, and getInstance hands out one shared writer.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TimedDataWriter extends PrintWriterBase {
    public static TimedDataWriter instance;

    public static TimedDataWriter getInstance() {
        if (instance == null) {
            synchronized (TimedDataWriter.class) {
                if (instance == null) {
                    instance = new TimedDataWriter();
                }
            }
        }
        return instance;
    }

    @Override
    public int allowPrintClear(String object, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }



    @Override
    public void writePacket(PageInfo.PacketData packetData) {
        try {
            DataSend.writeData(outputStream, packetData.data);
            // SystemClock.sleep does not throw InterruptedException, so the full computed number
            // of milliseconds always passes before the next packet.
            SystemClock.sleep(calcDelay(packetData));
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(DataSend.IO_ERROR);
        }
    }

    // the delay byte sits at a different offset depending on the packet type
    public final long calcDelay(PageInfo.PacketData packetData) {
        byte repeatCount;
        // The packet type byte is at index 2; a packet shorter than index 6 or 9 makes this throw
        // ArrayIndexOutOfBoundsException.
        if (packetData.data[2] == Command.BLANK_ROW) {
            repeatCount = packetData.data[6];
        } else {
            repeatCount = packetData.data[9];
        }
        long delay = ByteUtil.byte2int(repeatCount);
        // A count of 1 gives 1 ms; any other count n gives n / 2 + 1 with integer division, so 0
        // gives 1, 7 gives 4 and 10 gives 6.
        if (delay != 1) {
            delay = delay / 2 + 1;
        }
        return delay;
    }
}
