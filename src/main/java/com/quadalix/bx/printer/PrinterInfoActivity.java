/*
 * Shows a bottom-sheet screen for one connected printer. It displays the printer's name (a local
 * alias first), firmware, hardware, serial, a battery icon, the auto-shutdown choice and two sound
 * switches, and offers disconnect, rename, settings and calibration actions. onCreate wires the
 * views and registers connListener with BxPrinterHelper, then loadPrinterInfo reads every value on
 * a worker thread and posts one UI update through the main-looper Handler. Each printer write runs
 * off the UI thread and reports back via main.post, either reverting the UI or showing a toast on
 * failure. The listener is removed in onDestroy, and a disconnect event closes the screen.
 */
package com.quadalix.bx.printer;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.quadalix.bx.R;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机信息页：打印机信息 / 偏好设置 / 开关 + 底部"断开设备"按钮。
 *
 * 所有数据在子线程异步拉取,UI 线程只做渲染与开关事件转发,避免阻塞。
 * 开关变更直接调用 SDK 写参数;写失败回滚 UI。
 */
public class PrinterInfoActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the address drives both the Bluetooth name lookup and
     * alias storage.
     */
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_NAME = "name";

    /**
     * Null when the intent lacks EXTRA_ADDRESS, in which case onCreate skips the Bluetooth name
     * lookup and the alias read.
     */
    private String address;
    /**
     * Never null or empty once onCreate has run; the rename dialog compares input against it, and
     * loadPrinterInfo derives a fallback serial from it.
     */
    private String deviceName;

    private TextView tvName, tvFirmware, tvHardware, tvSn, tvAutoOff;
    private ImageView ivBattery;
    private SwitchCompat swPower, swConn;

    /**
     * Bound to the main looper; every worker thread and printer callback posts view changes
     * through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The array index is the auto-shutdown level exchanged with BxPrinterHelper: a fetched value
     * is accepted only in 0..3, and chooseAutoOff writes the tapped index.
     */
    private static final String[] AUTO_OFF_LABELS = {"不自动关机", "15分钟", "30分钟", "60分钟"};
    /**
     * Level marked as checked in chooseAutoOff; it stays 1 until loadPrinterInfo reads a valid
     * level, and it changes only after a successful write.
     */
    private int currentAutoLevel = 1;

    /**
     * Each handler posts to main before touching views or finishing; onConnected is a no-op.
     */
    private final BxPrinterHelper.ConnectionListener connListener = new BxPrinterHelper.ConnectionListener() {
        @Override public void onConnected(String addr) { }
        // A disconnect toasts and closes this screen, since all its data belongs to the connected
        // printer.
        @Override public void onDisconnected() {
            main.post(() -> {
                Toast.makeText(PrinterInfoActivity.this, "打印机已断开", Toast.LENGTH_SHORT).show();
                finish();
            });
        }
        // The level goes through applyBatteryLevel, which picks the icon for values 0..4.
        @Override public void onElectricity(int level) {
            main.post(() -> applyBatteryLevel(level));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_info);

        // 强制铺满全屏以便底部 sheet 正常显示
        if (getWindow() != null) {
            // Sizes the window to the full screen and dims what lies behind it at 35%.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setDimAmount(0.35f);
        }

        address = getIntent().getStringExtra(EXTRA_ADDRESS);
        deviceName = getIntent().getStringExtra(EXTRA_NAME);

        // Intent 没带 name 时从系统蓝牙服务查询
        if ((deviceName == null || deviceName.isEmpty()) && address != null) {
            // getRemoteDevice throws for a malformed address, and getName can throw without
            // Bluetooth permission; the catch swallows these so the placeholder below applies.
            try {
                BluetoothManager bm =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // Falls back to the default adapter when the system service returns null.
                BluetoothAdapter ad = bm != null ? bm.getAdapter()
                        : BluetoothAdapter.getDefaultAdapter();
                if (ad != null) {
                    BluetoothDevice dev = ad.getRemoteDevice(address);
                    if (dev != null) deviceName = dev.getName();
                }
            } catch (Throwable ignored) { }
        }
        if (deviceName == null || deviceName.isEmpty()) deviceName = "已连接打印机";

        // 优先用别名展示
        String aliasInit = address != null ? KnownPrinterStore.getAlias(this, address) : null;
        // The alias wins only when it is non-empty; otherwise the Bluetooth or placeholder name is
        // shown.
        String displayName = (aliasInit != null && !aliasInit.isEmpty()) ? aliasInit : deviceName;

        // sheet 90% 高度
        View sheet = findViewById(R.id.info_sheet);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        // The sheet takes 90% of the screen height, e.g. 2400 px tall gives 2160 px.
        lp.height = (int) (dm.heightPixels * 0.90f);
        sheet.setLayoutParams(lp);

        tvName = findViewById(R.id.tv_name);
        tvFirmware = findViewById(R.id.tv_firmware);
        tvHardware = findViewById(R.id.tv_hardware);
        tvSn = findViewById(R.id.tv_sn);
        tvAutoOff = findViewById(R.id.tv_auto_off);
        ivBattery = findViewById(R.id.iv_battery);
        swPower = findViewById(R.id.sw_power_sound);
        swConn = findViewById(R.id.sw_conn_sound);

        tvName.setText(displayName);

        findViewById(R.id.iv_close).setOnClickListener(v -> finish());
        findViewById(R.id.info_scrim).setOnClickListener(v -> finish());
        findViewById(R.id.btn_disconnect).setOnClickListener(v -> {
            // Closes the connection and clears the stored last-connected printer before opening
            // the connect screen; finish removes this screen so Back does not return to it.
            BxPrinterHelper.close();
            KnownPrinterStore.clearLastConnected(this);
            Toast.makeText(this, "已断开", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, PrinterConnectActivity.class));
            finish();
        });

        // 行 1:打印偏好设置 → PrintSettingsActivity
        findViewById(R.id.row_print_settings).setOnClickListener(v ->
                startActivity(new Intent(this, PrintSettingsActivity.class)));
        // 行 2:测试打印 — 走纸校准(paperCalibration)
        findViewById(R.id.row_test_print).setOnClickListener(v -> runPaperCalibration());

        findViewById(R.id.iv_rename).setOnClickListener(v -> showRenameDialog());
        // The auto-off label is both the value display and the tap target for the chooser.
        findViewById(R.id.tv_auto_off).setOnClickListener(v -> chooseAutoOff());

        swPower.setOnCheckedChangeListener((b, checked) -> {
            if (!b.isPressed()) return;     // 仅用户点击触发,忽略代码 setChecked
            new Thread(() -> {
                // Each tap starts its own thread; 1 turns the sound on and 0 turns it off.
                boolean ok = BxPrinterHelper.setDeviceVoice(checked ? 1 : 0);
                if (!ok) main.post(() -> {
                    // This revert is not a press, so the listener returns early and no second
                    // write is sent.
                    swPower.setChecked(!checked);
                    Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
                });
            }).start();
        });
        // Same flow as the power switch, but writes the connection sound through
        // setBluetoothVoice.
        swConn.setOnCheckedChangeListener((b, checked) -> {
            if (!b.isPressed()) return;
            new Thread(() -> {
                boolean ok = BxPrinterHelper.setBluetoothVoice(checked ? 1 : 0);
                if (!ok) main.post(() -> {
                    swConn.setChecked(!checked);
                    Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
                });
            }).start();
        });

        // Registered here and cleared in onDestroy; the cached level fills the icon until the
        // fresh read arrives.
        BxPrinterHelper.setListener(connListener);
        // 先用缓存电量占位
        applyBatteryLevel(BxPrinterHelper.cachedElectricity());
        // 异步拉取全部信息
        loadPrinterInfo();
    }

    /**
     * Reads seven values one after another on a named worker thread, then applies them in a single
     * posted block, so the views update together once the slowest read finishes.
     */
    private void loadPrinterInfo() {
        new Thread(() -> {
            // 顺序拉取
            int bat = BxPrinterHelper.fetchElectricity();
            String fw = BxPrinterHelper.fetchSoftwareVersion();
            String hw = BxPrinterHelper.fetchHardwareVersion();
            String sn = BxPrinterHelper.fetchSn();
            // 拉不到 SN 时,尝试从 deviceName 最后一个 "-" 之后的部分提取
            if ((sn == null || sn.isEmpty()) && deviceName != null && deviceName.contains("-")) {
                // Takes the text after the last hyphen, e.g. "Printer-A1B2" gives "A1B2"; a name
                // ending in "-" yields an empty serial, shown as "-".
                sn = deviceName.substring(deviceName.lastIndexOf('-') + 1);
            }
            int autoOff = BxPrinterHelper.fetchAutoShutdown();
            int pow = BxPrinterHelper.fetchDeviceVoice();
            int con = BxPrinterHelper.fetchBluetoothVoice();

            // sn may have been reassigned above, so the lambda posted to the main thread takes a
            // final copy.
            final String snFinal = sn;
            main.post(() -> {
                if (bat >= 0) applyBatteryLevel(bat);
                tvFirmware.setText(fw == null || fw.isEmpty() ? "-" : fw);
                tvHardware.setText(hw == null || hw.isEmpty() ? "-" : hw);
                tvSn.setText(snFinal == null || snFinal.isEmpty() ? "-" : snFinal);
                // An out-of-range or negative level leaves both the label and currentAutoLevel
                // unchanged.
                if (autoOff >= 0 && autoOff < AUTO_OFF_LABELS.length) {
                    currentAutoLevel = autoOff;
                    tvAutoOff.setText(AUTO_OFF_LABELS[autoOff]);
                }
                // A negative read leaves the switch as it is; any other value checks it only when
                // it equals 1. These setChecked calls are not presses, so no write is triggered.
                if (pow >= 0) swPower.setChecked(pow == 1);
                if (con >= 0) swConn.setChecked(con == 1);
            });
        }, "printer-info-load").start();
    }

    /**
     * Levels 0 to 4 map to the five graded icons, and any other value gets the generic battery
     * icon.
     */
    private void applyBatteryLevel(int level) {
        int res;
        switch (level) {
            case 0: res = R.drawable.bx_ic_battery_empty; break;
            case 1: res = R.drawable.bx_ic_battery_low; break;
            case 2: res = R.drawable.bx_ic_battery_mid; break;
            case 3: res = R.drawable.bx_ic_battery_high; break;
            case 4: res = R.drawable.bx_ic_battery_full; break;
            default: res = R.drawable.bx_ic_battery; break;
        }
        ivBattery.setImageResource(res);
    }

    /** 关机时间选择 BottomSheet。 */
    private void chooseAutoOff() {
        // Builds one row per entry in AUTO_OFF_LABELS, marking the row whose index equals
        // currentAutoLevel with a visible check.
        Dialog d = new Dialog(this, R.style.BxDialog_BottomSheet);
        View v = LayoutInflater.from(this).inflate(R.layout.bx_dialog_choice, null);
        d.setContentView(v);
        LinearLayout opts = v.findViewById(R.id.ll_options);
        for (int i = 0; i < AUTO_OFF_LABELS.length; i++) {
            final int idx = i;
            View item = LayoutInflater.from(this).inflate(R.layout.bx_choice_item, opts, false);
            TextView tv = item.findViewById(R.id.tv_label);
            ImageView iv = item.findViewById(R.id.iv_check);
            tv.setText(AUTO_OFF_LABELS[i]);
            boolean sel = (i == currentAutoLevel);
            item.setSelected(sel);
            iv.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            item.setOnClickListener(cv -> {
                // The dialog closes on every tap, but re-selecting the current level sends no
                // write.
                d.dismiss();
                if (idx == currentAutoLevel) return;
                new Thread(() -> {
                    // The label and currentAutoLevel change only when the write succeeds; on
                    // failure the previous choice stays and a toast is shown.
                    boolean ok = BxPrinterHelper.setAutoShutdown(idx);
                    main.post(() -> {
                        if (ok) {
                            currentAutoLevel = idx;
                            tvAutoOff.setText(AUTO_OFF_LABELS[idx]);
                        } else {
                            Toast.makeText(PrinterInfoActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }).start();
            });
            opts.addView(item);
        }
        v.findViewById(R.id.btn_cancel).setOnClickListener(cv -> d.dismiss());
        if (d.getWindow() != null) {
            // Pins the dialog to the bottom at full width with content height and a 40% dim.
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.dimAmount = 0.40f;
            d.getWindow().setAttributes(lp);
        }
        d.show();
    }

    /** 仅本地别名 — 不修改打印机固件名。 */
    private void showRenameDialog() {
        // Rename dialog prefilled with the displayed name and the cursor at its end.
        Dialog d = new Dialog(this, R.style.BxDialog_Center);
        View v = LayoutInflater.from(this).inflate(R.layout.bx_dialog_rename, null);
        d.setContentView(v);

        EditText et = v.findViewById(R.id.et_alias);
        et.setText(tvName.getText() != null ? tvName.getText().toString() : "");
        et.setSelection(et.getText().length());
        et.requestFocus();

        v.findViewById(R.id.btn_cancel).setOnClickListener(cv -> d.dismiss());
        v.findViewById(R.id.btn_ok).setOnClickListener(cv -> {
            // Input is trimmed, so whitespace-only names are rejected with a toast and the dialog
            // stays open.
            String name = et.getText() != null ? et.getText().toString().trim() : "";
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // 恢复为原始名 → 持久别名 = null,走默认显示
            if (name.equals(deviceName)) name = null;
            // Entering exactly deviceName stores a null alias, so later openings show deviceName
            // again; any other name is saved as the alias and shown.
            KnownPrinterStore.setAlias(this, address, name);
            tvName.setText(name == null ? deviceName : name);
            d.dismiss();
            Toast.makeText(this, "已重命名", Toast.LENGTH_SHORT).show();
        });

        if (d.getWindow() != null) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            // The width is 86% of the screen, e.g. 1080 px gives 928 px.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.40f;
            d.getWindow().setAttributes(lp);
            // Opens the soft keyboard with the dialog so the focused field can be edited at once.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        d.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, disconnect and battery callbacks no longer post work to this destroyed
        // activity.
        BxPrinterHelper.clearListener(connListener);
    }

    /** 走纸校准(paperCalibration): 触发打印机校准纸张位置.
     *  失败 fallback: 跑一遍本地测试图(文字 + 时间戳)走单页 printBitmap. */
    private void runPaperCalibration() {
        // The connection check runs on the UI thread so the toast can be shown directly before any
        // worker starts.
        if (!BxPrinterHelper.isConnected()) {
            Toast.makeText(this, "打印机未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "正在走纸校准…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // On false, the fallback test print runs on this same worker thread.
            boolean ok = BxPrinterHelper.paperCalibration(1);
            if (!ok) {
                runTestPrintFallback();
            } else {
                main.post(() -> Toast.makeText(this, "走纸校准完成", Toast.LENGTH_SHORT).show());
            }
        }, "paper-calib").start();
    }

    /** 校准失败时的兜底测试打印: 用 startPrintJob + commitImageData 跑一张纯文字图. */
    private void runTestPrintFallback() {
        // Uses the saved density, label type and mode to print one 320x240 test bitmap as a single
        // copy.
        int density = PrintSettingsStore.getDensity(this);
        int label = PrintSettingsStore.getLabelType(this);
        int mode = PrintSettingsStore.getMode(this);
        Bitmap bmp = createTestBitmap(320, 240);
        List<Bitmap> list = new ArrayList<>();
        list.add(bmp);
        printBitmap(1, density, label, mode, list, 40f, 30f);
    }

    private Bitmap createTestBitmap(int w, int h) {
        // Draws three centered lines with baselines at 35%, 55% and 78% of the height; for
        // 320x240, that gives text sizes of 35.2, 22.4 and 16 px at y = 84, 132 and 187.2. The
        // timestamp makes each test page unique.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(w * 0.11f);
        p.setFakeBoldText(true);
        c.drawText("咚咚修", w / 2f, h * 0.35f, p);
        p.setTextSize(w * 0.07f);
        p.setFakeBoldText(false);
        c.drawText("走纸校准", w / 2f, h * 0.55f, p);
        p.setTextSize(w * 0.05f);
        p.setColor(Color.DKGRAY);
        c.drawText(String.valueOf(System.currentTimeMillis()), w / 2f, h * 0.78f, p);
        return bmp;
    }

    /**
     * Sets the total quantity, then starts the job; the callback feeds one bitmap per onBufferFree
     * call and ends the job on the last progress report.
     */
    private void printBitmap(int count, int density, int label, int mode,
                             List<Bitmap> bitmapList, float w, float h) {
        try {
            PrintCallback callback = new PrintCallback() {
                // Index of the next bitmap to submit; buffer-free calls after all bitmaps are sent
                // do nothing.
                private int idx = 0;
                @Override public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> extra) {
                    // Ends the job only on the last progress report: pageIndex must equal the number
                    // of bitmaps and quantityIndex must equal the copy count. For one bitmap and one
                    // copy, that is page 1, copy 1.
                    if (pageIndex == bitmapList.size() && quantityIndex == count) {
                        // A failing endPrintJob is ignored, so the completion toast still appears.
                        try { BxPrinterHelper.api().endPrintJob(); } catch (Throwable ignored) {}
                        main.post(() -> Toast.makeText(PrinterInfoActivity.this,
                                "打印完成", Toast.LENGTH_SHORT).show());
                    }
                }
                // Reports a page error by toast only; endPrintJob is not called on this path.
                @Override public void onError(int errorCode, int pageIndex) {
                    main.post(() -> Toast.makeText(PrinterInfoActivity.this,
                            "打印失败: err=" + errorCode, Toast.LENGTH_LONG).show());
                }
                @Override public void onError(int errorCode) {}
                @Override public void onBufferFree(int pageIndex, int total) {
                    if (idx >= bitmapList.size()) return;
                    Bitmap bmp = bitmapList.get(idx++);
                    // Each bitmap is committed with the caller's width and height (40 and 30 for
                    // the test page) and with count as its copy number.
                    BxPrinterHelper.api().commitImageData(0, bmp, w, h, count, 0, 0, 0, 0, "");
                }
                @Override public void onCancelJob(boolean isSuccess) {}
                @Override public void onPause(boolean isSuccess) {}
                @Override public void onPausing() {}
                @Override public void onResume(boolean isSuccess) {}
            };
            // Total pages equal bitmaps times copies, e.g. 1 bitmap × 1 copy = 1.
            BxPrinterHelper.api().setTotalPrintQuantity(bitmapList.size() * count);
            BxPrinterHelper.api().startPrintJob(density, label, mode, callback);
        } catch (Throwable t) {
            // Catches only exceptions thrown while building or starting the job; later failures
            // arrive through onError.
            main.post(() -> Toast.makeText(this, "打印异常: " + t.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
