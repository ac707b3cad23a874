/*
 * Exposes printer status, connection screens and label printing to JavaScript running in a
 * WebView. The status and navigation methods read connection state from BxPrinterHelper and
 * KnownPrinterStore, and start screens on the main thread. The print methods check the connection
 * first, then render text or decode an image into a bitmap on a worker thread. That work funnels
 * into doPrint, which reads the stored print settings, starts a job and commits bitmaps as the
 * printer reports free buffer space.
 */
package com.quadalix.bx.printer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 把"打印机"作为原生能力暴露给 WebView。
 */
public class PrinterBridge {
    private static final String TAG = "PrinterBridge";

    private final Activity activity;
    /**
     * WebView calls JavaScript-interface methods off the UI thread, so activity launches are
     * posted through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PrinterBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean available() {
        // This is a constant true, so the page can detect that the bridge exists without touching
        // the printer.
        return true;
    }

    @JavascriptInterface
    public boolean isConnected() {
        return BxPrinterHelper.isConnected();
    }

    @JavascriptInterface
    public String getConnectedInfo() {
        // Any failure while building the JSON yields "{}" rather than an exception reaching
        // JavaScript.
        try {
            JSONObject o = new JSONObject();
            o.put("connected", BxPrinterHelper.isConnected());
            o.put("address", BxPrinterHelper.connectedAddress());
            String addr = BxPrinterHelper.connectedAddress();
            // The display name is looked up only when an address exists, and is otherwise null.
            o.put("name", addr != null
                    ? KnownPrinterStore.displayName(activity, addr, null) : null);
            o.put("battery", BxPrinterHelper.cachedElectricity());
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void openConnect() {
        main.post(() ->
                activity.startActivity(new Intent(activity, PrinterConnectActivity.class)));
    }

    @JavascriptInterface
    public void openInfo() {
        main.post(() -> {
            // When no printer is connected, the connect screen is shown instead of the info
            // screen.
            if (!BxPrinterHelper.isConnected()) {
                /* 没连上直接进入连接页。 */
                activity.startActivity(
                        new Intent(activity, PrinterConnectActivity.class));
                return;
            }
            Intent i = new Intent(activity, PrinterInfoActivity.class);
            String addr = BxPrinterHelper.connectedAddress();
            if (addr != null) i.putExtra("address", addr);
            activity.startActivity(i);
        });
    }

    @JavascriptInterface
    public void disconnect() {
        BxPrinterHelper.close();
        // Besides closing the connection, this clears the stored last-connected printer.
        KnownPrinterStore.clearLastConnected(activity);
    }

    /* ---- 打印 ---- */

    /** 把一段文字渲染成位图然后打印。 */
    @JavascriptInterface
    public boolean printText(String text, float widthMm, float heightMm, int copies) {
        // A true result means only that a job was scheduled on a worker thread, not that printing
        // succeeded.
        if (!BxPrinterHelper.isConnected()) return false;
        // Non-positive sizes fall back to 40 by 30 mm, and copies below 1 become 1.
        final float w = widthMm > 0 ? widthMm : 40f;
        final float h = heightMm > 0 ? heightMm : 30f;
        final int copyCount = Math.max(1, copies);
        new Thread(() -> {
            Bitmap bmp = renderText(text, w, h);
            List<Bitmap> bitmaps = new ArrayList<>();
            bitmaps.add(bmp);
            doPrint(bitmaps, w, h, copyCount);
        }, "bxPrinter-text").start();
        return true;
    }

    @JavascriptInterface
    public boolean printText(String text) {
        return printText(text, 40f, 30f, 1);
    }

    @JavascriptInterface
    public boolean printImage(String base64OrDataUri, float widthMm, float heightMm, int copies) {
        if (!BxPrinterHelper.isConnected()) return false;
        // A null or empty payload is rejected synchronously, before any thread starts.
        if (base64OrDataUri == null || base64OrDataUri.isEmpty()) return false;
        final float w = widthMm > 0 ? widthMm : 40f;
        final float h = heightMm > 0 ? heightMm : 30f;
        final int copyCount = Math.max(1, copies);
        final String stripped = stripDataUri(base64OrDataUri);
        new Thread(() -> {
            try {
                byte[] bytes = Base64.decode(stripped, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode to an image end the thread silently, even though
                // JavaScript has already received true.
                if (bmp == null) return;
                List<Bitmap> bitmaps = new ArrayList<>();
                bitmaps.add(bmp);
                doPrint(bitmaps, w, h, copyCount);
            } catch (Throwable t) {
                Log.w(TAG, "printImage err", t);
            }
        }, "bxPrinter-image").start();
        return true;
    }

    @JavascriptInterface
    public boolean paperCalibration() {
        if (!BxPrinterHelper.isConnected()) return false;
        // The calibration runs off the calling thread, and its result is not reported back.
        new Thread(() -> BxPrinterHelper.paperCalibration(1), "bxPrinter-calib").start();
        return true;
    }

    /* ---- 内部 ---- */

    private Bitmap renderText(String text, float widthMm, float heightMm) {
        // At 8 dots per mm, a 40 by 30 mm label becomes 320 by 240 px.
        int dpi = 8; /* 200 dpi 附近 */
        int wPx = (int) (widthMm * dpi);
        int hPx = (int) (heightMm * dpi);
        Bitmap bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.CENTER);
        // Text size and line pitch both scale with width: at 320 px the size is 28.8 and the pitch
        // is 35.2.
        p.setTextSize(wPx * 0.09f);
        p.setFakeBoldText(true);
        // Null text draws a single empty line.
        String[] lines = text == null ? new String[]{""} : text.split("\n");
        // This centres the block vertically. For three lines at 240 px high, y = 120 - 35.2 =
        // 84.8, so the baselines fall at 84.8, 120 and 155.2.
        float y = hPx / 2f - (lines.length - 1) * (wPx * 0.11f) / 2f;
        for (int i = 0; i < lines.length; i++) {
            c.drawText(lines[i], wPx / 2f, y + i * (wPx * 0.11f), p);
        }
        return bmp;
    }

    private void doPrint(List<Bitmap> bitmaps, float widthMm, float heightMm, int copies) {
        try {
            int density    = PrintSettingsStore.getDensity(activity);
            int labelType  = PrintSettingsStore.getLabelType(activity);
            int printMode  = PrintSettingsStore.getMode(activity);
            // The total equals the bitmap count times copies, so one bitmap with 3 copies gives 3.
            BxPrinterHelper.api().setTotalPrintQuantity(bitmaps.size() * copies);

            // A one-element array lets the anonymous callback advance the index across calls.
            final int[] next = {0};
            PrintCallback cb = new PrintCallback() {
                @Override public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> info) {
                    // Ends the job only once every bitmap is done and the reported copy equals
                    // the requested copies. With any other progress the job stays open.
                    if (pageIndex == bitmaps.size() && quantityIndex == copies) {
                        try { BxPrinterHelper.api().endPrintJob(); }
                        catch (Throwable ignored) {}
                    }
                }
                @Override public void onCancelJob(boolean canceled) {}
                @Override public void onBufferFree(int pageIndex, int total) {
                    // Each free-buffer event commits the next bitmap, and events after the last
                    // bitmap do nothing.
                    if (next[0] >= bitmaps.size()) return;
                    Bitmap b = bitmaps.get(next[0]++);
                    BxPrinterHelper.api().commitImageData(
                            0, b, widthMm, heightMm, copies, 0, 0, 0, 0, "");
                }
                @Override public void onError(int errorCode) {}
                @Override public void onError(int errorCode, int pageIndex) {}
                @Override public void onPause(boolean s) {}
                @Override public void onResume(boolean s) {}
                @Override public void onPausing() {}
            };
            // The job starts only after the callback exists, because bitmaps are delivered through
            // onBufferFree.
            BxPrinterHelper.api().startPrintJob(density, labelType, printMode, cb);
        } catch (Throwable t) {
            // Failures are only logged, and the JavaScript caller is not told.
            Log.w(TAG, "doPrint err", t);
        }
    }

    private static String stripDataUri(String s) {
        // The offset 7 is the length of "base64,", so "data:image/png;base64,AAA" yields "AAA". A
        // string without that marker is returned whole.
        int idx = s.indexOf("base64,");
        return idx >= 0 ? s.substring(idx + 7) : s;
    }
}
