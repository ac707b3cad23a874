package com.quadalix.bx.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.melbebex.www.jcprintersdk.PrinterRig;
import com.quadalix.bx.MainActivity;
import com.quadalix.bx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The printer's info sheet (F), on a connected printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterInfoActivityTest extends PrinterTestBase {

    /** The info screen as the connect screen opens it, once it has shown what the printer reports. */
    PrinterInfoActivity open() throws Exception {
        if (!BxPrinterHelper.isConnected()) {
            connect();
            KnownPrinterStore.markConnected(app, ADDRESS, "B21-7788");
        }
        PrinterInfoActivity a = start(PrinterInfoActivity.class,
                new Intent(app, PrinterInfoActivity.class).putExtra("address", ADDRESS));
        await(() -> !"-".equals(text(a, R.id.tv_hardware)));
        return a;
    }

    static int battery(PrinterInfoActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.iv_battery)).getDrawable()).getCreatedFromResId();
    }

    static SwitchCompat sw(PrinterInfoActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void f1ShowsWhatThePrinterReports() throws Exception {
        rig.printer.battery = 2;
        rig.printer.bluetoothVoice = 0;
        PrinterInfoActivity a = open();
        assertEquals("B21-7788", text(a, R.id.tv_name));
        assertEquals(R.drawable.bx_ic_battery_mid, battery(a));
        assertEquals("3.21", text(a, R.id.tv_firmware));
        assertEquals("1.05", text(a, R.id.tv_hardware));
        assertEquals("LPS2403000117", text(a, R.id.tv_sn));
        assertEquals("30分钟", text(a, R.id.tv_auto_off));
        assertTrue(sw(a, R.id.sw_power_sound).isChecked());
        assertFalse(sw(a, R.id.sw_conn_sound).isChecked());

        // a printer without SN: the part of its name after the last "-"; the alias is shown
        rig.printer.sn = "";
        KnownPrinterStore.setAlias(app, ADDRESS, "前台");
        PrinterInfoActivity b = open();
        assertEquals("7788", text(b, R.id.tv_sn));
        assertEquals("前台", text(b, R.id.tv_name));
        // the battery follows the printer's readings
        rig.printer.battery = 0;
        BxPrinterHelper.fetchElectricity();
        idle();
        assertEquals(R.drawable.bx_ic_battery_empty, battery(b));
    }

    @Test
    public void f1AfterDisconnectAndANewLinkEveryCallGoesToTheNewPrinter() throws Exception {
        PrinterInfoActivity a = open();
        click(a, R.id.btn_disconnect);
        Intent toConnect = started(a, PrinterConnectActivity.class);
        // the closed link's socket cannot connect again: the next printer comes on a new one
        ShadowBluetoothDevice.reset();
        PrinterRig next = new PrinterRig("B21-7788", false);
        next.printer.softwareVersion = "4.02";
        next.printer.autoShutdown = 1;
        try {
            PrinterConnectActivity c = start(PrinterConnectActivity.class, toConnect);
            PrinterConnectActivityTest.row(c, 0).findViewById(R.id.item_fg).performClick();
            await(() -> "连接成功".equals(toast()));
            PrinterInfoActivity b = start(PrinterInfoActivity.class, started(c, PrinterInfoActivity.class));
            await(() -> !"-".equals(text(b, R.id.tv_hardware)));
            assertEquals("4.02", text(b, R.id.tv_firmware));
            assertEquals("15分钟", text(b, R.id.tv_auto_off));
            click(b, R.id.tv_auto_off);
            pick(3);
            await(() -> "60分钟".equals(text(b, R.id.tv_auto_off)));
            assertEquals(3, next.printer.autoShutdown);
            click(b, R.id.row_test_print);
            await(() -> "走纸校准完成".equals(toast()));
            assertEquals(1, next.printer.calibrations);
            MainActivity main = start(MainActivity.class);
            PrinterBridge bridge = (PrinterBridge) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("bxPrinter");
            assertTrue(bridge.paperCalibration());
            await(() -> next.printer.calibrations == 2);
            assertEquals(0, rig.printer.calibrations);
        } finally {
            next.printer.stop();
        }
    }

    void rename(PrinterInfoActivity a, String name) {
        click(a, R.id.iv_rename);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_alias)).setText(name);
        d.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void f2RenameStoresAnAliasOrClearsIt() throws Exception {
        PrinterInfoActivity a = open();
        rename(a, "  ");
        assertEquals("名称不能为空", toast());
        assertTrue(dialog().isShowing());
        rename(a, "前台");
        assertFalse(dialog().isShowing());
        assertEquals("前台", KnownPrinterStore.getAlias(app, ADDRESS));
        assertEquals("前台", text(a, R.id.tv_name));
        rename(a, "B21-7788");
        assertNull(KnownPrinterStore.getAlias(app, ADDRESS));
        assertEquals("B21-7788", text(a, R.id.tv_name));
    }

    @Test
    public void f3AutoOffAndSoundSwitchesWriteToThePrinterOrRollBack() throws Exception {
        PrinterInfoActivity a = open();
        click(a, R.id.tv_auto_off);
        pick(3);
        await(() -> "60分钟".equals(text(a, R.id.tv_auto_off)));
        assertEquals(3, rig.printer.autoShutdown);
        SwitchCompat power = sw(a, R.id.sw_power_sound);
        tap(power);
        tap(sw(a, R.id.sw_conn_sound));
        await(() -> rig.printer.deviceVoice == 0 && rig.printer.bluetoothVoice == 0);

        // the printer is gone: writes fail
        BxPrinterHelper.close();
        click(a, R.id.tv_auto_off);
        pick(0);
        await(() -> "设置失败".equals(toast()));
        assertEquals("60分钟", text(a, R.id.tv_auto_off));
        tap(power);
        assertTrue(power.isChecked());
        await(() -> !power.isChecked());
        assertEquals(0, rig.printer.deviceVoice);
    }

    @Test
    public void f4TestPrintRowCalibratesElsePrintsATestLabel() throws Exception {
        PrinterInfoActivity a = open();
        click(a, R.id.row_test_print);
        await(() -> "走纸校准完成".equals(toast()));
        assertEquals(1, rig.printer.calibrations);
        rig.printer.calibrates = false;
        click(a, R.id.row_test_print);
        await(() -> "打印完成".equals(toast()));
        assertEquals(1, rig.printer.pages.size());
        assertEquals(1, rig.printer.copiesPrinted);
        assertFalse(rig.printer.jobOpen);
    }

    @Test
    public void f5SettingsRowAndDisconnectButton() throws Exception {
        PrinterInfoActivity a = open();
        click(a, R.id.row_print_settings);
        started(a, PrintSettingsActivity.class);
        click(a, R.id.btn_disconnect);
        assertFalse(BxPrinterHelper.isConnected());
        assertNull(KnownPrinterStore.lastConnectedAddress(app));
        started(a, PrinterConnectActivity.class);
        assertTrue(a.isFinishing());
        click(a, R.id.row_test_print);
        assertEquals("打印机未连接", toast());
    }
}
