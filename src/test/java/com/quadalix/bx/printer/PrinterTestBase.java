package com.quadalix.bx.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbebex.www.jcprintersdk.PrinterRig;
import com.quadalix.bx.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The printer module as the app runs it: the printer stand-in named B21-7788 at PrinterRig.ADDRESS,
 * the module initialised the way the app's start does, Bluetooth on and its permissions granted.
 */
abstract class PrinterTestBase {
    static final String ADDRESS = PrinterRig.ADDRESS;
    PrinterRig rig;
    Application app;

    @Before
    public void setUpPrinter() throws Exception {
        rig = new PrinterRig("B21-7788");
        app = rig.app;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PrinterEntry.init(app);
    }

    @After
    public void tearDownPrinter() throws Exception {
        rig.tearDown();
    }

    static void connect() {
        assertEquals(0, BxPrinterHelper.connectBluetooth(ADDRESS));
    }

    <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(app, c));
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        PrinterRig.await(condition);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** A tap: the view is pressed while it handles the click. */
    static void tap(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks option i of the choice sheet on top. */
    static void pick(int i) {
        ((ViewGroup) dialog().findViewById(R.id.ll_options)).getChildAt(i).performClick();
        idle();
    }

    /** The activity a started last, which must be of class c. */
    static Intent started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }
}
