/*
 * Checks SDK rules that need no Bluetooth link. These are the trimming regions and margins each
 * printer profile computes, with the error codes for pages it refuses, and the millimetre
 * conversion and label-type mapping of BluetoothPrintJob. Also covered are a cancel that arrives
 * while a copy is drawing, packet pauses, PrinterInfo defaults and logger gating. Each test builds
 * or fetches its objects directly, and the logger test restores the static writers and flags in a
 * finally block so later tests see the loggers off.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import zpSDK.zpSDK.zpBluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Passes only when r throws JCPrinter.PrinterException with the given code; any other
     * exception propagates and fails the test, and a normal return fails with the expected code in
     * the message.
     */
    private static void assertError(int code, Runnable r) {
        try {
            r.run();
            fail("no error " + code);
        } catch (JCPrinter.PrinterException e) {
            assertEquals(code, e.errorCode);
        }
    }

    @Test
    public void trimmingRegionsAndMargins() {
        PrinterProfile384 p384 = PrinterProfile384.getInstance();
        // Mode 2 trims a 400-wide page, while mode 1 leaves a 300-wide page untouched.
        assertArrayEquals(new int[]{0, 8, 8, 8}, p384.getTrimmingRegion(2, 0, 400, 100));
        assertArrayEquals(new int[]{0, 0, 0, 0}, p384.getTrimmingRegion(1, 0, 300, 100));
        PrinterProfile576 p576 = PrinterProfile576.getInstance();
        assertArrayEquals(new int[]{48, 0, 0, 24}, p576.getTrimmingRegion(2, 0, 600, 100));
        // A height of 5 is rejected with 6145, where a height of 100 was trimmed.
        assertError(6145, () -> p576.getTrimmingRegion(2, 0, 600, 5));
        // Rotation 270 with a 5 × 600 page is rejected with 6148.
        assertError(6148, () -> B3sPrintTask.getInstance().getTrimmingRegion(2, 270, 5, 600));
        // turned pages are trimmed across their height; both-sides trims round up
        assertArrayEquals(new int[]{0, 2, 0, 2}, PrinterProfile96.getInstance().getTrimmingRegion(0, 90, 50, 100));
        assertArrayEquals(new int[]{0, 1, 8, 1}, LabelProfile384.getInstance().getTrimmingRegion(2, 0, 385, 10));
        B16NewPrintTask b16 = B16NewPrintTask.getInstance();
        // For width 100 computeMargins gives 2 on two sides; for width 90 it gives nothing.
        assertArrayEquals(new int[]{0, 2, 0, 2}, b16.computeMargins(2, 0, 100, 50));
        assertArrayEquals(new int[]{0, 0, 0, 0}, b16.computeMargins(2, 0, 90, 50));
    }

    @Test
    public void zpJobMillimetresAndLabelTypes() {
        BluetoothPrintJob job = new BluetoothPrintJob(null, null);
        // The values fit 8 dots per mm: 1.3 mm is 10.4 dots, which the job rounds up to 11 and
        // PrinterProfile384 takes as 10, while 2 mm is exactly 16.
        assertEquals(11, job.mm2Pix(1.3));
        assertEquals(16, job.mm2Pix(2));
        assertEquals(10, PrinterProfile384.getInstance().mm2Pix(1.3));
        // Each pair is an input label type and the labelType value the job stores for it.
        int[][] mapping = {{1, 1}, {2, 5}, {3, 0}, {4, 4}};
        for (int[] m : mapping) {
            assertEquals(0, job.setLabelType(m[0]));
            assertEquals(m[1], job.labelType);
        }
        // An unknown type returns -3 and also stores -3 as labelType.
        assertEquals(-3, job.setLabelType(7));
        assertEquals(-3, job.labelType);
        job.setLabelType(2);
        // With type 2, stored as 5, a 600-wide page gets these trims.
        assertArrayEquals(new int[]{40, 0, 0, 8}, job.getTrimmingRegion(0, 600, 100, 0));
    }

    @Test
    public void zpJobCancelledWhileACopyDrawsStopsAndStillReportsIt() {
        List<Object> events = new ArrayList<>();
        // The one-element array lets the subclass below reach the job that is built around it.
        BluetoothPrintJob[] job = new BluetoothPrintJob[1];
        job[0] = new BluetoothPrintJob(new zpBluetoothPrinter(null) {
            @Override
            public void drawBitmap(Bitmap b, int x, int y, int width, int height, int rotate, int labelType) {
                super.drawBitmap(b, x, y, width, height, rotate, labelType);
                job[0].cancelJob(null, null);   // the cancel that waited for the lock goes in now
            }
        }, null);
        job[0].startJob(events::add, null, null);
        job[0].commitData(new PagePrintTask(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 3, 1, 0, 0), null, null);
        // Runs what the job posted to the main looper, including the progress callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the one bitmap is drawn even though the cancel came during that draw, and the copy
        // still reports progress with quantityIndex 1.
        assertEquals(1, job[0].printer.drawn.size());
        assertEquals(1, ((OnPrintProgress) events.get(0)).quantityIndex);
    }

    @Test
    public void packetDelayComesFromTheRepeatCount() {
        TimedDataWriter writer = TimedDataWriter.getInstance();
        byte[] row = {(byte) 0xF0};
        byte[][] blank = new byte[9][1];
        // The asserted pauses fit half the row count rounded up: 9 blank rows give 5, 1 row gives
        // 1, and 255 identical rows give 128.
        assertEquals(5, writer.calcDelay(DataProcess.rowPackets(blank).get(0)));
        assertEquals(1, writer.calcDelay(DataProcess.rowPackets(new byte[][]{row}).get(0)));
        byte[][] run = new byte[255][];
        java.util.Arrays.fill(run, row);
        assertEquals(128, writer.calcDelay(DataProcess.rowPackets(run).get(0)));
    }

    @Test
    public void printerInfoDefaultsCopyAndReset() {
        PrinterInfo info = new PrinterInfo();
        // A new PrinterInfo reports -1 versions, -3 for info support and an electric level of 4.
        assertEquals(-1.0, info.getPrinterHardwareVersionNumber(), 0);
        assertEquals(-3, info.getIsSupportGetPrinterInfo());
        assertEquals(4, info.getElectricLevel());
        assertEquals("-3", PrinterInfo.NO_SUPPORT_PRINTER_INFO.getPrinterSoftwareVersion());
        assertEquals(-3, PrinterInfo.NO_SUPPORT_PRINTER_INFO.getPrinterHeadWidth());

        info.setElectricLevel(1);
        // setData copies the unsupported values but keeps the electric level set just before it.
        info.setData(PrinterInfo.NO_SUPPORT_PRINTER_INFO);
        assertEquals(-3.0, info.getPrinterSoftwareVersionNumber(), 0);
        assertEquals(-3, info.getPrintingAccuracy());
        assertEquals(1, info.getElectricLevel());
        // refreshData returns the version fields to -1 and also leaves the electric level alone.
        info.refreshData();
        assertEquals("-1", info.getPrinterHardwareVersion());
        assertEquals(-1, info.getPrintHeadAlignment());
        assertEquals(1, info.getElectricLevel());
    }

    @Test
    public void loggersWriteOnlyWhenBothFlagsAreSet() {
        List<String> lines = new ArrayList<>();
        // Throws for messages ending in "bad", so the test can see how each logger handles a
        // failing writer.
        LogWriter primary = (level, message) -> {
            if (message.endsWith("bad")) {
                throw new IllegalArgumentException();
            }
            lines.add("p " + message);
        };
        LogWriter secondary = (level, message) -> lines.add("s " + message);
        try {
            SdkLogger.primaryWriter = LogcatSdkLogger.primaryWriter = primary;
            SdkLogger.secondaryWriter = LogcatSdkLogger.secondaryWriter = secondary;
            SdkLogger.enabled = LogcatSdkLogger.enabled = true;
            // With enabled set but debugEnabled still false, nothing reaches either writer.
            SdkLogger.logInfo("T", "m", "off");
            LogcatSdkLogger.logException("T", "m", new Exception("off"));
            assertTrue(lines.isEmpty());

            SdkLogger.debugEnabled = LogcatSdkLogger.debugEnabled = true;
            SdkLogger.logInfo("T", "m", " hello ");
            // One info call wrote to both writers, and the first line has the message trimmed and
            // prefixed with the level, the tag and the method.
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).startsWith("p PrintSDK: INFO: "));
            assertTrue(lines.get(0).endsWith(": T#m(): hello"));
            SdkLogger.logError("T", "m", "bad");
            // The primary writer threw on "bad", yet logError returned normally and the list grew
            // by one, which is the secondary's line.
            assertEquals(3, lines.size());
            LogcatSdkLogger.logDebug("T", "m", "dbg");
            // LogcatSdkLogger's debug line went to the secondary writer before the primary.
            assertTrue(lines.get(3).startsWith("s ") && lines.get(4).startsWith("p "));
            // A null message formats to an empty string.
            assertEquals("", LogcatSdkLogger.formatMessage("DEBUG", "T", "m", null));
            try {
                LogcatSdkLogger.logInfo("T", "m", "bad");
                fail("info lets the writer's error through");
            } catch (IllegalArgumentException expected) {
                // Info lets the primary's error escape, and the list stays at 5, so nothing was
                // written for that call.
                assertEquals(5, lines.size());
            }
        } finally {
            // These statics are shared across tests, so they are reset even when an assertion
            // fails.
            SdkLogger.enabled = LogcatSdkLogger.enabled = false;
            SdkLogger.debugEnabled = LogcatSdkLogger.debugEnabled = false;
            SdkLogger.primaryWriter = SdkLogger.secondaryWriter = null;
            LogcatSdkLogger.primaryWriter = LogcatSdkLogger.secondaryWriter = null;
        }
    }
}
