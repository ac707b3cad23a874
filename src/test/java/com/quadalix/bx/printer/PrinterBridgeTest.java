/*
 * Robolectric tests of the "bxPrinter" object the main activity adds to its WebView, and of
 * PrinterEntry's app-start reconnect and floating button. The fake printer rig from
 * PrinterTestBase stands in for the device: connect() links it at ADDRESS, and KnownPrinterStore
 * holds the names, aliases and last-connected mark the bridge reads. Print calls return at once
 * and the rig's counters change later, so tests wait on them with await.
 */
package com.quadalix.bx.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melbebex.www.jcprintersdk.PrinterRig;
import com.quadalix.bx.MainActivity;
import com.quadalix.bx.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** window.bxPrinter as the page reaches it (D), and the module's entry (H). */
@RunWith(RobolectricTestRunner.class)
public class PrinterBridgeTest extends PrinterTestBase {
    MainActivity main;
    PrinterBridge bridge;

    @Before
    public void openPage() {
        main = start(MainActivity.class);
        // The same lookup a page script gets for window.bxPrinter; the cast fails if another type
        // is registered.
        bridge = (PrinterBridge) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("bxPrinter");
    }

    @Test
    public void d1StateAndInfoFollowTheLink() throws Exception {
        assertTrue(bridge.available());
        assertFalse(bridge.isConnected());
        // Unlinked, the info carries only connected=false and battery −1, with no address or name.
        assertEquals("{\"connected\":false,\"battery\":-1}", bridge.getConnectedInfo());
        connect();
        KnownPrinterStore.upsert(app, ADDRESS, "B21-7788");
        assertTrue(bridge.isConnected());
        JSONObject o = new JSONObject(bridge.getConnectedInfo());
        assertEquals(ADDRESS, o.getString("address"));
        assertEquals("B21-7788", o.getString("name"));
        assertEquals(4, o.getInt("battery"));
        KnownPrinterStore.setAlias(app, ADDRESS, "前台");
        // A stored alias replaces the model name in the info.
        assertEquals("前台", new JSONObject(bridge.getConnectedInfo()).getString("name"));
    }

    @Test
    public void d2OpensTheScreensAndDisconnectForgetsThePrinter() {
        bridge.openConnect();
        idle();
        started(main, PrinterConnectActivity.class);
        // Without a link openInfo also opens the connect screen.
        bridge.openInfo();
        idle();
        started(main, PrinterConnectActivity.class);
        connect();
        KnownPrinterStore.markConnected(app, ADDRESS, "B21-7788");
        bridge.openInfo();
        idle();
        // Once linked, the info screen opens and gets the printer address as an extra.
        assertEquals(ADDRESS, started(main, PrinterInfoActivity.class).getStringExtra("address"));
        bridge.disconnect();
        assertFalse(bridge.isConnected());
        // Disconnecting also clears the last-connected mark, so the next start does not reconnect.
        assertNull(KnownPrinterStore.lastConnectedAddress(app));
    }

    @Test
    public void d3PrintsTextAndImagesAndCalibrates() throws Exception {
        // Both calls refuse with false at once when no printer is linked.
        assertFalse(bridge.printText("x"));
        assertFalse(bridge.paperCalibration());
        connect();
        assertTrue(bridge.printText("工单 1024\n维修"));
        // Done means one copy printed and the job closed again.
        await(() -> rig.printer.copiesPrinted == 1 && !rig.printer.jobOpen);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        PrinterRig.page().compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 on one line, as a data URI needs.
        String uri = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertTrue(bridge.printImage(uri, 40, 30, 2));
        // Two more copies take the count from 1 to 3, on a second page.
        await(() -> rig.printer.copiesPrinted == 3 && !rig.printer.jobOpen);
        assertEquals(2, rig.printer.pages.size());
        assertEquals(2, rig.printer.pages.get(1).copies);
        // A positive dot count shows the decoded image reached the page and was not blank.
        assertTrue(rig.printer.pages.get(1).dots > 0);

        assertTrue(bridge.paperCalibration());
        await(() -> rig.printer.calibrations == 1);
    }

    @Test
    public void h1AppStartReconnectsTheLastPrinter() throws Exception {
        KnownPrinterStore.markConnected(app, ADDRESS, "B21-7788");
        // The rig is reset so nothing is linked; only the stored mark can lead init to reconnect.
        PrinterRig.reset();
        PrinterEntry.init(app);
        await(BxPrinterHelper::isConnected);
        assertEquals(ADDRESS, BxPrinterHelper.connectedAddress());
    }

    @Test
    public void h2FloatingButtonOpensConnectOrInfo() {
        PrinterEntry.attachFloatingButton(main);
        ViewGroup root = main.findViewById(android.R.id.content);
        // The button is expected as the last child added to the content view.
        TextView button = (TextView) root.getChildAt(root.getChildCount() - 1);
        assertEquals("打印机", button.getText().toString());
        button.performClick();
        started(main, PrinterConnectActivity.class);
        connect();
        // The same button opens the info screen once a printer is linked.
        button.performClick();
        assertEquals(ADDRESS, started(main, PrinterInfoActivity.class).getStringExtra("address"));
    }
}
