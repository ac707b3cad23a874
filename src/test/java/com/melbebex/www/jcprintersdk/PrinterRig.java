/*
 * Builds a simulated Bluetooth printer for SDK tests. The constructor grants the connect
 * permission, enables the adapter, names the device and attaches a LabelPrinterStub to its
 * socket's streams. api() then yields an initialised SDK whose connection callbacks land in
 * events, print() starts a job whose Job callback commits the page and ends the job, and await()
 * pumps the main looper until a condition holds. reset() and tearDown() close the link and null
 * the static singletons so each test connects from scratch; the constructor does this first unless
 * told not to.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.quadalix.bx.printer.BxPrinterHelper;
import com.quadalix.bx.stubs.LabelPrinterStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Test wiring: a Bluetooth device at ADDRESS with the given name, whose RFCOMM socket (Robolectric's
 * one static socket) leads to a LabelPrinterStub. It starts from no SDK and no app helper state:
 * the app's start (BxApp) has already made them, or an earlier test of the same JVM left them.
 */
public final class PrinterRig {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothDevice device;
    public final LabelPrinterStub printer;
    /**
     * Connection callbacks add to this list, which is copy-on-write so they can be added while
     * another thread reads it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    public PrinterRig(String name) throws Exception {
        this(name, true);
    }

    /** With reset false the SDK and app-helper state that the app's start made stay in place. */
    public PrinterRig(String name, boolean reset) throws Exception {
        // Clears singletons left by an earlier test before the new Bluetooth state is set up.
        if (reset) reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // The SDK picks its print task from this name, as PrintFamiliesTest checks.
        shadowOf(device).setName(name);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // The sink receives the bytes the SDK writes and the feeder supplies the bytes it reads,
        // so the stub sees every packet and answers through the same socket.
        printer = new LabelPrinterStub(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
    }

    /** The SDK, initialised with a callback that records into events. */
    JCPrintApi api() {
        // Only the connect, disconnect and electricity callbacks are recorded; the status
        // callbacks do nothing.
        JCPrintApi api = JCPrintApi.getInstance(new Callback() {
            @Override public void onConnectSuccess(String address, int type) { events.add("connect " + address); }
            @Override public void onDisConnect() { events.add("disconnect"); }
            @Override public void onElectricityChange(int level) { events.add("electricity " + level); }
            @Override public void onCoverStatus(int status) {}
            @Override public void onRibbonStatus(int status) {}
            @Override public void onPaperStatus(int status) {}
            @Override public void onFirmErrors() {}
            @Override public void onRfidReadStatus(int status) {}
            @Override public void onRibbonRfidReadStatus(int status) {}
        });
        // initSdk runs on every api() call, with the test Application.
        api.initSdk(app);
        return api;
    }

    /** Ends the link, forgets the SDK's and the app helper's singletons, stops the printer. */
    public void tearDown() throws Exception {
        reset();
        printer.stop();
    }

    /** Ends the link and forgets the SDK's and the app helper's singletons. */
    public static void reset() throws Exception {
        if (JCPrintApi.d != null) {
            // The live connection is closed before the reference to it is dropped.
            JCPrintApi.d.close();
        }
        JCPrintApi.d = null;
        // These private statics are cleared through reflection; if any of them is renamed in
        // BxPrinterHelper, getDeclaredField throws NoSuchFieldException here.
        for (String name : new String[]{"sApp", "sApi", "sPrinter", "sListener", "sConnectedAddress"}) {
            Field f = BxPrinterHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            // The receiver is null because the fields are static.
            f.set(null, null);
        }
    }

    /** Waits up to 10 s for condition, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 2000 passes with a 5 ms sleep each give the 10 s limit.
        for (int i = 0; i < 2000; i++) {
            // Idling first runs callbacks posted to the main looper, so a condition they set can
            // become true on this same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** A 320 x 240 white page with a black band over rows 100..139. */
    public static Bitmap page() {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        int[] band = new int[320 * 40];
        java.util.Arrays.fill(band, Color.BLACK);
        // Writes 40 rows from row 100 with a stride of 320, so rows 100 to 139 are black across
        // all 320 columns; PrintFamiliesTest relies on that 40 when it expects 40 × dots across.
        b.setPixels(band, 0, 320, 0, 100, 320, 40);
        return b;
    }

    /** Starts a job of one page in copies copies, driven the way the app drives it. */
    static Job print(int copies) {
        Job job = new Job(copies);
        // The total quantity is set before the job starts.
        JCPrintApi.d.setTotalPrintQuantity(copies);
        JCPrintApi.d.startPrintJob(3, 1, 2, job);
        return job;
    }

    /** Records the job's events; commits the page on buffer-free, ends the job on its last copy. */
    static final class Job implements PrintCallback {
        final int copies;
        final List<String> events = new CopyOnWriteArrayList<>();
        IntConsumer onCopy = q -> { };
        /**
         * Guards onBufferFree so the page is committed only on the first call, even if the SDK
         * reports free buffer again.
         */
        private boolean committed;

        Job(int copies) {
            this.copies = copies;
        }

        @Override public void onProgress(int page, int quantity, HashMap<String, Object> map) {
            events.add("progress " + page + "/" + quantity);
            // onCopy runs before the end check, so a hook also sees the last copy before
            // endPrintJob is called.
            onCopy.accept(quantity);
            // With copies 2 the progress calls are 1/1 and then 1/2, and only the second ends the
            // job.
            if (page == 1 && quantity == copies) {
                JCPrintApi.d.endPrintJob();
                events.add("end");
            }
        }

        @Override public void onBufferFree(int page, int total) {
            if (!committed) {
                committed = true;
                // Commits a new page() with the job's copy count; every other argument is the same
                // for every job.
                JCPrintApi.d.commitImageData(0, page(), 40, 30, copies, 0, 0, 0, 0, "");
            }
        }

        @Override public void onError(int code, int page) { events.add("error " + code + "/" + page); }
        @Override public void onPause(boolean success) { events.add("pause"); }
        @Override public void onError(int code) {}
        @Override public void onCancelJob(boolean success) {}
        @Override public void onResume(boolean success) {}
        @Override public void onPausing() {}
    }
}
