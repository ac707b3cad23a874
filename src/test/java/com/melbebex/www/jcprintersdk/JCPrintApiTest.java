/*
 * Robolectric tests that drive JCPrintApi and BxPrinterHelper against a PrinterRig whose device
 * and printer fields the tests set and inspect. They cover connecting, model refusal, info and
 * settings round trips, a printer error reaching onError after a B16 job, Z401 drawing, and B16
 * pause, resume and cancel. Each test builds its own rig, and tearDown releases it.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.quadalix.bx.printer.BxPrinterHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;

import zpSDK.zpSDK.zpBluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class JCPrintApiTest {
    private PrinterRig rig;

    @After
    public void tearDown() throws Exception {
        rig.tearDown();
    }

    @Test
    public void connectReadsBatteryAndReportsADroppedLink() throws Exception {
        rig = new PrinterRig("B21-7788");
        JCPrintApi api = rig.api();
        assertEquals(0, api.connectBluetoothPrinter(PrinterRig.ADDRESS));
        assertEquals(0, api.isConnection());
        // Connecting reports the connection, then a battery read of 4 from the rig's printer.
        assertEquals(Arrays.asList("connect " + PrinterRig.ADDRESS, "electricity 4"), rig.events);

        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device));
        // Idling the main looper delivers the broadcast before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnect", rig.events.get(2));
        assertEquals(-1, api.isConnection());
    }

    @Test
    public void unknownModelIsRefusedAndAClosedLinkFails() throws Exception {
        rig = new PrinterRig("LaserJet-1");
        JCPrintApi api = rig.api();
        // LaserJet matches no MODELS prefix, so connect answers -2.
        assertEquals(-2, api.connectBluetoothPrinter(PrinterRig.ADDRESS));
        assertEquals(-1, api.isConnection());
        // the refused link's socket is closed: connecting again is an I/O failure
        shadowOf(rig.device).setName("B21-7788");
        assertEquals(-1, api.connectBluetoothPrinter(PrinterRig.ADDRESS));
        // Neither failed attempt raised a Callback event.
        assertTrue(rig.events.isEmpty());
    }

    @Test
    public void infoAndSettingsRoundTripThroughTheAppHelper() throws Exception {
        rig = new PrinterRig("B21-7788");
        BxPrinterHelper.init(rig.app);
        assertEquals(0, BxPrinterHelper.connectBluetooth(PrinterRig.ADDRESS));
        // The cached value is the battery read at connect; fetchElectricity asks the printer again
        // and sees the new value 2.
        assertEquals(4, BxPrinterHelper.cachedElectricity());
        rig.printer.battery = 2;
        assertEquals(2, BxPrinterHelper.fetchElectricity());
        assertEquals(rig.printer.sn, BxPrinterHelper.fetchSn());
        assertEquals("3.21", BxPrinterHelper.fetchSoftwareVersion());
        assertEquals("1.05", BxPrinterHelper.fetchHardwareVersion());

        assertTrue(BxPrinterHelper.setAutoShutdown(3));
        // Level 9 is refused, so the earlier level 3 stays in force.
        assertFalse(BxPrinterHelper.setAutoShutdown(9));
        assertEquals(3, BxPrinterHelper.fetchAutoShutdown());
        assertTrue(BxPrinterHelper.setDeviceVoice(0));
        assertEquals(0, BxPrinterHelper.fetchDeviceVoice());
        assertTrue(BxPrinterHelper.setBluetoothVoice(0));
        assertEquals(0, BxPrinterHelper.fetchBluetoothVoice());
        assertTrue(BxPrinterHelper.paperCalibration(1));
        assertFalse(BxPrinterHelper.paperCalibration(7));
        // The printer counted only the accepted calibration.
        assertEquals(1, rig.printer.calibrations);
    }

    @Test
    public void printerErrorReachesOnErrorAlsoAfterAB16Job() throws Exception {
        // a B16 job ignores error 0x0A; the next job, on another model, does not
        rig = new PrinterRig("B16-0101");
        rig.api().connectBluetoothPrinter(PrinterRig.ADDRESS);
        PrinterRig.Job b16 = PrinterRig.print(1);
        PrinterRig.await(() -> b16.events.contains("end"));
        JCPrintApi.d.close();
        // The first printer is stopped and the shadow devices reset before the second rig is
        // built.
        rig.printer.stop();
        ShadowBluetoothDevice.reset();
        rig = new PrinterRig("B21-7788", false);
        rig.api().connectBluetoothPrinter(PrinterRig.ADDRESS);
        rig.printer.raiseError(0x0A);
        PrinterRig.Job job = PrinterRig.print(2);
        PrinterRig.await(() -> !job.events.isEmpty());
        // 2560 is 0x0A shifted left 8, reported for page 1 before any progress, so the error frame
        // was not skipped.
        assertEquals(Arrays.asList("error 2560/1"), job.events);
    }

    @Test
    public void zpPrinterDrawsEveryCopyAndReportsOnTheMainThread() throws Exception {
        rig = new PrinterRig("Z401-0001");
        rig.api().connectBluetoothPrinter(PrinterRig.ADDRESS);
        // The task cast here is the BluetoothPrintJob that forModel builds for Z401, and its
        // printer records each drawing.
        zpBluetoothPrinter zp = ((BluetoothPrintJob) JCPrintApi.d.a.task).printer;
        PrinterRig.Job job = PrinterRig.print(2);
        PrinterRig.await(() -> job.events.contains("end"));
        assertEquals(2, zp.drawn.size());
        // Each copy is drawn separately; the second drawing has width 320 and label type 1.
        assertEquals(320, zp.drawn.get(1).width);
        assertEquals(1, zp.drawn.get(1).labelType);
        assertTrue(job.events.contains("progress 1/2"));
    }

    @Test
    public void b16PausesResumesAndCancels() throws Exception {
        rig = new PrinterRig("B16-0001");
        rig.api().connectBluetoothPrinter(PrinterRig.ADDRESS);
        B16NewPrintTask task = B16NewPrintTask.getInstance();

        PrinterRig.Job job = PrinterRig.print(3);
        // The hook pauses once the first copy is done.
        job.onCopy = q -> {
            if (q == 1) {
                task.pause(task.inputStream, task.outputStream);
            }
        };
        PrinterRig.await(() -> job.events.contains("pause"));
        assertEquals(6, task.state.get());
        // After resuming, the remaining copies print: the printer's second page asks for 2 copies,
        // and 3 copies are printed in all.
        task.resume(task.inputStream, task.outputStream);
        assertEquals(Arrays.asList("progress 1/1", "pause", "progress 1/2", "progress 1/3", "end"), job.events);
        assertEquals(2, rig.printer.pages.get(1).copies);
        assertEquals(3, rig.printer.copiesPrinted);

        PrinterRig.Job cancelled = PrinterRig.print(3);
        // The hook cancels from the first copy; that copy alone prints, which brings the printer's
        // total to 4.
        cancelled.onCopy = q -> task.cancelJob(task.outputStream, task.inputStream);
        PrinterRig.await(() -> rig.printer.cancels == 2 && !rig.printer.jobOpen);
        assertEquals(3, task.state.get());
        assertEquals(Arrays.asList("progress 1/1"), cancelled.events);
        assertEquals(4, rig.printer.copiesPrinted);
    }
}
