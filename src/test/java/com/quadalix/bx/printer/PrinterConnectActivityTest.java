/*
 * Robolectric tests of the printer connect screen: stored printers listed before discovered ones,
 * a radar animation that spins while scanning, row taps that connect and hand over to the info
 * screen, swipe-to-delete rows, and the Bluetooth-off, permission and closing paths. Discovery is
 * driven by broadcasting ACTION_FOUND and ACTION_DISCOVERY_FINISHED with shadow devices, and the
 * RecyclerView is measured and laid out by hand so view holders exist for row lookups. Connect
 * results are read from toasts and from KnownPrinterStore.
 */
package com.quadalix.bx.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadalix.bx.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The connect sheet (E). */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectActivityTest extends PrinterTestBase {
    /**
     * Under Robolectric this is the shadow adapter whose enabled and discovering state the tests
     * set and read.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    static RecyclerView list(PrinterConnectActivity a) {
        RecyclerView rv = a.findViewById(R.id.rv_devices);
        // Robolectric does not lay out views by itself; without this 1080×1920 pass
        // findViewHolderForAdapterPosition finds no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static View row(PrinterConnectActivity a, int position) {
        // Throws a NullPointerException if no holder was bound for the position.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The radar's endless spin is set up (Robolectric plays a repeating animation out once). */
    static boolean spinning(PrinterConnectActivity a) {
        // Reads the screen's radarAnimator field by reflection; it is null when no scan has begun.
        ObjectAnimator radar = ReflectionHelpers.getField(a, "radarAnimator");
        // Checks the configured repeat count rather than isRunning, since Robolectric plays a
        // repeating animation once and then stops.
        return radar != null && shadowOf(radar).getActualRepeatCount() == ValueAnimator.INFINITE;
    }

    void found(String address, String name, int type) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        // Sent as the system would for a discovered device; idle delivers it to the screen's
        // receiver on the main looper.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        idle();
    }

    /** A finger drawn dx pixels to the left across the row. */
    static void drag(View row, int dx) {
        long t = SystemClock.uptimeMillis();
        // The x coordinate goes from 600 to 600 − dx in two equal moves at a fixed y of 20; for dx
        // = 400 it ends at 200.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 600 - dx / 2},
                {MotionEvent.ACTION_MOVE, 600 - dx}, {MotionEvent.ACTION_UP, 600 - dx}};
        for (int[] m : moves) row.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], m[1], 20, 0));
        // Lets the row's snap-open or snap-back animation finish before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void e1ListsStoredPrintersThenDiscoveredOnes() {
        KnownPrinterStore.upsert(app, ADDRESS, "B21-7788");
        PrinterConnectActivity a = start(PrinterConnectActivity.class);
        // Opening the screen starts discovery and the radar spin without any tap.
        assertTrue(adapter.isDiscovering());
        assertTrue(spinning(a));
        found("00:11:22:33:44:66", "B21-New", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:11:22:33:44:66", "B21-New", BluetoothDevice.DEVICE_TYPE_CLASSIC); // found again: listed once
        found("00:11:22:33:44:77", "D11-Dual", BluetoothDevice.DEVICE_TYPE_DUAL);
        found("00:11:22:33:44:88", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:11:22:33:44:99", "B21-Ble", BluetoothDevice.DEVICE_TYPE_LE);
        // 3 rows: the stored B21-7788, plus B21-New and D11-Dual; the headset and the LE-only
        // device are not listed.
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("B21-7788", text(row(a, 0), R.id.tv_name));
        assertEquals("B21-New", text(row(a, 1), R.id.tv_name));
        assertEquals("未连接", text(row(a, 1), R.id.tv_status));
        assertEquals("连接", text(row(a, 1), R.id.tv_action));
        // With devices listed, the end of discovery stops the spin; e4 shows that an empty list
        // starts a new scan instead.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(spinning(a));
    }

    @Test
    public void e2RowTapConnectsRemembersAndHandsOverToTheInfoScreen() throws Exception {
        KnownPrinterStore.upsert(app, ADDRESS, "B21-7788");
        // The controller is kept so this screen can be destroyed later, after the info screen is
        // open.
        ActivityController<PrinterConnectActivity> ctl = Robolectric.buildActivity(PrinterConnectActivity.class).setup();
        PrinterConnectActivity a = ctl.get();
        // The tap goes to the row's foreground view, the layer that slides over the delete button.
        row(a, 0).findViewById(R.id.item_fg).performClick();
        assertEquals("连接中…", toast());
        await(() -> "连接成功".equals(toast()));
        assertEquals(ADDRESS, KnownPrinterStore.lastConnectedAddress(app));
        // The started intent is kept and later used to open the info screen.
        Intent info = started(a, PrinterInfoActivity.class);
        assertTrue(a.isFinishing());

        // A fresh screen shows the linked printer as connected, with a details action that opens
        // the info screen.
        PrinterConnectActivity again = start(PrinterConnectActivity.class);
        View r = row(again, 0);
        assertEquals("已连接", text(r, R.id.tv_status));
        assertEquals("详情", text(r, R.id.tv_action));
        r.findViewById(R.id.tv_action).performClick();
        started(again, PrinterInfoActivity.class);
        again.finish();

        // the info screen opens before the connect screen is destroyed, and keeps its listener
        PrinterInfoActivity shown = start(PrinterInfoActivity.class, info);
        // Destroying the connect screen must not take away the info screen's disconnect listener.
        ctl.destroy();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device));
        // The info screen closes itself when the printer's ACL link drops.
        await(shown::isFinishing);
        assertEquals("打印机已断开", toast());
    }

    @Test
    public void e2UnsupportedModelAndFailedLinkAreToasted() throws Exception {
        // The device reports an unsupported model name, so the link is refused after it is made.
        shadowOf(rig.device).setName("T8-0001");
        KnownPrinterStore.upsert(app, ADDRESS, "T8-0001");
        PrinterConnectActivity a = start(PrinterConnectActivity.class);
        View row = row(a, 0).findViewById(R.id.item_fg);
        row.performClick();
        await(() -> "不支持的机型".equals(toast()));
        // the refused link's socket is closed, so the next attempt cannot link
        row.performClick();
        // The second attempt fails and reports code −1 in the toast.
        await(() -> "连接失败(-1)".equals(toast()));
        assertFalse(a.isFinishing());
        // Neither attempt leaves the screen closed or a last-connected mark stored.
        assertNull(KnownPrinterStore.lastConnectedAddress(app));
    }

    @Test
    public void e3DeleteForgetsThePrinterAndItsLastConnectedMark() {
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:66")).setName("B21-Other");
        KnownPrinterStore.upsert(app, "00:11:22:33:44:66", "B21-Other");
        // Two stored printers; the one marked connected is at row 1, the one swiped and deleted.
        KnownPrinterStore.markConnected(app, ADDRESS, "B21-7788");
        PrinterConnectActivity a = start(PrinterConnectActivity.class);
        BxSwipeItemLayout swipe = (BxSwipeItemLayout) row(a, 1);
        drag(swipe, 30);
        assertFalse(swipe.isOpen());   // short of half the delete button: snaps back
        drag(swipe, 400);
        assertTrue(swipe.isOpen());
        drag(swipe, 36);               // an open row dragged on from where it stands stays open
        assertTrue(swipe.isOpen());
        swipe.findViewById(R.id.tv_delete).performClick();
        // Deleting removes the row and its store entry, and because it was the connected printer
        // the mark goes too.
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("B21-Other", text(row(a, 0), R.id.tv_name));
        assertEquals(1, KnownPrinterStore.loadAll(app).size());
        assertNull(KnownPrinterStore.lastConnectedAddress(app));
    }

    @Test
    public void e4BluetoothOffPermissionDenialRescanAndClosing() {
        // With Bluetooth off the screen only toasts and never starts the radar.
        shadowOf(adapter).setEnabled(false);
        PrinterConnectActivity a = start(PrinterConnectActivity.class);
        assertEquals("请先开启蓝牙", toast());
        assertFalse(spinning(a));

        shadowOf(adapter).setEnabled(true);
        // Denying BLUETOOTH_SCAN makes the screen request just that permission.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        a = start(PrinterConnectActivity.class);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, asked);
        // 0x1001 is passed as the request code; empty arrays are how an interrupted request
        // arrives, and no scan may start.
        a.onRequestPermissionsResult(0x1001, new String[0], new int[0]);   // request interrupted
        assertFalse(spinning(a));
        a.onRequestPermissionsResult(0x1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("缺少蓝牙权限，无法搜索", toast());
        assertFalse(spinning(a));
        // Only a granted result starts the scan and the spin.
        a.onRequestPermissionsResult(0x1001, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(spinning(a));
        // nothing listed yet: the end of a scan starts the next one
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        // Discovery is running again, so the radar keeps spinning.
        assertTrue(adapter.isDiscovering());
        assertTrue(spinning(a));

        // Back, close and scrim each finish a fresh screen.
        for (int id : new int[]{R.id.iv_back, R.id.iv_close, R.id.scrim}) {
            a = start(PrinterConnectActivity.class);
            click(a, id);
            assertTrue(a.isFinishing());
        }
    }
}
