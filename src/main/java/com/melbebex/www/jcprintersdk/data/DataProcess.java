/*
 * Encodes and decodes the link's frames: HEAD HEAD, command, data length, data, XOR checksum, TAIL
 * TAIL, so a frame is data length + 7 bytes. frame builds a frame, readFrame scans the input for
 * the next valid one, and dataOf and errorCode take it apart. rowPackets turns a page's 1-bit rows
 * into frames. The ignored-error list is static, so it holds for every link until it is replaced.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Command;
import com.melbebex.www.jcprintersdk.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds and reads the link's frames. */
public final class DataProcess {
    /**
     * Starts empty, so no error frame is skipped until a list is set; volatile lets reading
     * threads see a list set elsewhere.
     */
    private static volatile byte[] ignoredErrors = new byte[0];

    private DataProcess() {
    }

    /** Error codes that replies may carry without failing the command: such error frames are skipped. */
    public static void setIgnoredErrors(byte[] codes) {
        // The copy keeps later edits to the caller's array out of the list; null throws
        // NullPointerException.
        ignoredErrors = codes.clone();
    }

    /**
     * data must fit the one length byte, 0..255. Example: cmd with data {0x01} gives 8 bytes, and
     * its checksum cmd^0x01^0x01 equals cmd.
     */
    public static byte[] frame(byte cmd, byte... data) {
        byte[] f = new byte[data.length + 7];
        f[0] = Command.HEAD;
        f[1] = Command.HEAD;
        f[2] = cmd;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        f[data.length + 4] = checksum(f);
        f[data.length + 5] = Command.TAIL;
        f[data.length + 6] = Command.TAIL;
        return f;
    }

    /** XOR of command, length and data. */
    static byte checksum(byte[] frame) {
        byte cs = 0;
        for (int i = 2; i < (frame[3] & 0xFF) + 4; i++) {
            cs ^= frame[i];
        }
        return cs;
    }

    /** The data bytes of a frame. */
    public static byte[] dataOf(byte[] frame) {
        return Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xFF));
    }

    /** The SDK's code for an error frame: the printer's code shifted left 8 (0x05 gives 1280). */
    public static int errorCode(byte[] frame) {
        byte[] data = dataOf(frame);
        return data.length == 0 ? DataSend.NO_REPLY : (data[0] & 0xFF) << 8;
    }

    /**
     * Reads the next well-formed frame, skipping bytes before a head, damaged frames and ignored
     * error frames. Returns null when no byte came for timeoutMs.
     */
    public static byte[] readFrame(InputStream in, int timeoutMs) throws IOException {
        int prev = -1;
        while (true) {
            int b = readByte(in, timeoutMs);
            if (b < 0) {
                return null;
            }
            // prev is the last byte read, so two HEAD bytes in a row mark a frame start even after
            // stray bytes.
            if (prev == (Command.HEAD & 0xFF) && b == prev) {
                int cmd = readByte(in, timeoutMs);
                int len = readByte(in, timeoutMs);
                if (cmd < 0 || len < 0) {
                    return null;
                }
                // A frame is at most 262 bytes. Each byte gets its own timeout, so one slow frame
                // can take much longer than timeoutMs.
                byte[] f = new byte[len + 7];
                f[0] = Command.HEAD;
                f[1] = Command.HEAD;
                f[2] = (byte) cmd;
                f[3] = (byte) len;
                for (int i = 4; i < f.length; i++) {
                    int x = readByte(in, timeoutMs);
                    if (x < 0) {
                        return null;
                    }
                    f[i] = (byte) x;
                }
                if (f[len + 4] == checksum(f) && f[len + 5] == Command.TAIL && f[len + 6] == Command.TAIL
                        && !isIgnoredError(f)) {
                    return f;
                }
                // Clearing prev stops the dropped frame's last byte from pairing with the next
                // byte as a false head.
                b = -1;
            }
            prev = b;
        }
    }

    private static boolean isIgnoredError(byte[] f) {
        // Only error frames with data qualify, and their first data byte is matched against the
        // list.
        if (f[2] != Command.ERROR_REPLY_HEAD[2] || f[3] == 0) {
            return false;
        }
        for (byte code : ignoredErrors) {
            if (code == f[4]) {
                return true;
            }
        }
        return false;
    }

    private static int readByte(InputStream in, int timeoutMs) throws IOException {
        // waited counts 1 ms sleeps, not elapsed time, so the real wait is at least timeoutMs;
        // with timeoutMs 0 the method returns -1 as soon as nothing is buffered.
        for (int waited = 0; in.available() == 0; waited++) {
            if (waited >= timeoutMs) {
                return -1;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return in.read();
    }

    /**
     * The row packets of a page: runs of equal rows (up to 255) go in one packet, blank runs as
     * BLANK_ROW, others as BITMAP_ROW with their bits.
     */
    public static List<PageInfo.PacketData> rowPackets(byte[][] rows) {
        // Example: three blank rows followed by row {0xF0} give BLANK_ROW (0,0,3) and BITMAP_ROW
        // (0,3, 0,4, 1, 1, 0xF0). The fields are index high/low, dot count high/low, byte width,
        // repeat count and bits.
        List<PageInfo.PacketData> out = new ArrayList<>();
        int i = 0;
        while (i < rows.length) {
            int n = 1;
            // Only adjacent rows equal to the run's first row merge; the 255 cap fits the repeat
            // byte.
            while (i + n < rows.length && n < 255 && Arrays.equals(rows[i], rows[i + n])) {
                n++;
            }
            int dots = 0;
            for (byte b : rows[i]) {
                dots += Integer.bitCount(b & 0xFF);
            }
            byte[] f;
            if (dots == 0) {
                f = frame(Command.BLANK_ROW, (byte) (i >> 8), (byte) i, (byte) n);
            } else {
                // The six header bytes plus the row must fit the frame's length byte, so a row
                // carries at most 249 bytes.
                byte[] d = new byte[6 + rows[i].length];
                d[0] = (byte) (i >> 8);
                d[1] = (byte) i;
                d[2] = (byte) (dots >> 8);
                d[3] = (byte) dots;
                d[4] = (byte) rows[i].length;
                d[5] = (byte) n;
                System.arraycopy(rows[i], 0, d, 6, rows[i].length);
                f = frame(Command.BITMAP_ROW, d);
            }
            out.add(new PageInfo.PacketData(f));
            i += n;
        }
        return out;
    }
}
