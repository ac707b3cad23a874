/*
 * Wraps DataSend.ack as a boolean: -1 and -3 both give false, while an error reply or an I/O
 * failure throws a PrinterException.
 */
package com.melbebex.www.jcprintersdk.data;

import java.io.InputStream;
import java.io.OutputStream;

/** Commands whose acknowledgement is checked. */
public final class DataCheck {
    private DataCheck() {
    }

    /** Sends the job-end command cmd; true when the printer acknowledged it. */
    public static boolean checkEndJob(byte cmd, OutputStream out, InputStream in) {
        return DataSend.ack(out, in, cmd) == 0;
    }
}
