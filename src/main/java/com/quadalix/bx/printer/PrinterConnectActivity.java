/*
 * Shows a near-full-height panel listing Bluetooth label printers. It merges printers saved in
 * KnownPrinterStore with ones found by classic discovery, and lets the user connect to, open or
 * forget each one. onCreate preloads saved devices, registers a discovery receiver and a
 * BxPrinterHelper connection listener, then starts a search if Bluetooth is present, enabled and
 * permitted. mDevices and mAddrSet together hold the list and de-duplicate it by address; the
 * receiver, preload and delete paths each update both. Connecting runs on a worker thread and
 * posts its result back through mainHandler; on success the printer is recorded,
 * PrinterInfoActivity opens and this panel closes.
 */
package com.quadalix.bx.printer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadalix.bx.R;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrinterConnectActivity extends AppCompatActivity {

    /**
     * Upper-case name prefixes checked by isNiimbotPrinter. Matching uses startsWith, so a short
     * entry such as "B1" already accepts every name that "B16" or "B18" would.
     */
    private static final String[] NIIMBOT_PREFIX = new String[] {
            "B3","B21","B32","B18","B16","B1","B50","B203","D11","D110","D101","Z401","K3","T8","M2","M3","EP2M","H10","P1"
    };

    private RecyclerView rv;
    private LinearLayout llEmpty;
    private TextView tvHintTitle;
    private TextView tvHintSub;
    private View vRadarSweep;
    private ObjectAnimator radarAnimator;

    private BluetoothAdapter mAdapter;
    /**
     * Rows shown in the list, in display order. Each address appears at most once because every
     * insertion is guarded by mAddrSet.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Addresses currently in mDevices, used for duplicate checks. Any code that adds to or removes
     * from mDevices must change this set the same way, or rows will duplicate or never come back.
     */
    private final Set<String> mAddrSet = new HashSet<>();

    /**
     * Created in onCreate before the receiver is registered, so onReceive can always notify it.
     */
    private DeviceAdapter mAdapterRv;

    /**
     * A null name is rejected. Otherwise the upper-cased name passes if it contains either marker
     * substring or starts with any NIIMBOT_PREFIX entry. For example "d110_abc" becomes
     * "D110_ABC", which contains neither marker but starts with "D11" and passes.
     */
    private static boolean isNiimbotPrinter(String name) {
        if (name == null) return false;
        String u = name.toUpperCase();
        if (u.contains("NIIMBOT") || u.contains("JC")) return true;
        for (String p : NIIMBOT_PREFIX) {
            if (u.startsWith(p)) return true;
        }
        return false;
    }

    /**
     * Ties the request made in ensurePermissions to its answer in onRequestPermissionsResult;
     * other request codes are ignored there.
     */
    private static final int REQ_PERMS = 0x1001;

    /**
     * Used to move connection, print and listener callbacks from worker threads back to the UI
     * thread before touching views or showing toasts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Handles two broadcasts. Each found device is filtered and appended to the list. When a
     * discovery round ends, the search either restarts or the radar sweep stops.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || device.getAddress() == null) return;
                int type = device.getType();
                // Only classic or dual-mode devices pass, so BLE-only and unknown-type devices are
                // dropped before any name check.
                if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) return;
                String name = null;
                // getName can throw, for example a SecurityException when the connect permission
                // is missing. A failure leaves name null, and the filter below then rejects the
                // device.
                try { name = device.getName(); } catch (Throwable ignored) {}

                if (!isNiimbotPrinter(name)) return;
                // Set.add returns false for an address already listed. A device reported again in
                // the same round, or one already preloaded from the store, is therefore not
                // inserted twice.
                if (mAddrSet.add(device.getAddress())) {
                    mDevices.add(device);
                    mAdapterRv.notifyItemInserted(mDevices.size() - 1);
                    updateDeviceListVisibility();
                }
                // Runs on every matching report, including repeats, so the saved name is refreshed
                // even when the row already exists.
                KnownPrinterStore.upsert(PrinterConnectActivity.this, device.getAddress(), name);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // An empty list at the end of a round also means nothing was preloaded. In that
                // case discovery restarts with the radar still spinning, and this repeats each
                // round until a device appears or the activity is finishing.
                if (mDevices.isEmpty() && !isFinishing()) {
                    startDiscovery();
                    return;
                }
                stopRadarAnimation();
            }
        }
    };

    /**
     * Registered in onCreate and passed to clearListener in onDestroy. Both callbacks hop to the
     * main thread and rebind every row so the status and action labels follow the current
     * connection.
     */
    private final BxPrinterHelper.ConnectionListener connListener = new BxPrinterHelper.ConnectionListener() {
        @Override public void onConnected(String address) {
            mainHandler.post(() -> {
                onConnectionChanged(true);
                if (mAdapterRv != null) mAdapterRv.notifyDataSetChanged();
            });
        }
        @Override public void onDisconnected() {
            mainHandler.post(() -> {
                onConnectionChanged(false);
                if (mAdapterRv != null) mAdapterRv.notifyDataSetChanged();
            });
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_connect);

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setDimAmount(0.35f);
        }

        rv = findViewById(R.id.rv_devices);
        llEmpty = findViewById(R.id.ll_empty);
        tvHintTitle = findViewById(R.id.tv_hint_title);
        tvHintSub = findViewById(R.id.tv_hint_sub);
        vRadarSweep = findViewById(R.id.v_radar_sweep);

        // Fixes the sheet at 90% of the screen height; on a 2400-pixel-tall display that is 2160
        // pixels.
        final View sheet = findViewById(R.id.sheet);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        lp.height = (int) (dm.heightPixels * 0.9f);
        sheet.setLayoutParams(lp);

        // Back, close and a tap on the scrim outside the sheet all dismiss the panel.
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.iv_close).setOnClickListener(v -> finish());
        findViewById(R.id.scrim).setOnClickListener(v -> finish());

        mAdapterRv = new DeviceAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapterRv);
        attachSwipeToDelete();

        BluetoothManager mgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is missing. Either path can
        // yield null on hardware without Bluetooth, which autoStartSearch and preloadKnownDevices
        // check for.
        mAdapter = (mgr != null) ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();

        // Saved printers are loaded before the receiver starts. Their addresses are already in
        // mAddrSet, so discovery reports for them only refresh the store.
        preloadKnownDevices();
        BxPrinterHelper.setListener(connListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The receiver stays registered until onDestroy unregisters it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);

        updateDeviceListVisibility();
        // Runs last so the adapter, device list and receiver all exist before the first discovery
        // result can arrive.
        autoStartSearch();
    }

    /**
     * Starts discovery only when Bluetooth exists, is enabled and every needed permission is
     * already granted. When permissions are missing, ensurePermissions requests them, and
     * discovery then starts from onRequestPermissionsResult instead.
     */
    private void autoStartSearch() {
        if (mAdapter == null) {
            Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mAdapter.isEnabled()) {
            Toast.makeText(this, "请先开启蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePermissions()) return;
        startDiscovery();
    }

    private void startRadarAnimation() {
        if (vRadarSweep == null) return;
        // A second call while the sweep is running is ignored, so the rotation never jumps back to
        // 0 mid-turn.
        if (radarAnimator != null && radarAnimator.isRunning()) return;
        // One full turn every 1500 ms at constant speed, restarting from 0 forever until
        // stopRadarAnimation cancels it.
        radarAnimator = ObjectAnimator.ofFloat(vRadarSweep, "rotation", 0f, 360f);
        radarAnimator.setDuration(1500);
        radarAnimator.setInterpolator(new LinearInterpolator());
        radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
        radarAnimator.setRepeatMode(ValueAnimator.RESTART);
        radarAnimator.start();
    }

    /**
     * Drops the animator so the next start builds a fresh one, and resets the rotation so the
     * sweep rests at its starting angle.
     */
    private void stopRadarAnimation() {
        if (radarAnimator != null) {
            radarAnimator.cancel();
            radarAnimator = null;
        }
        if (vRadarSweep != null) vRadarSweep.setRotation(0f);
    }

    private void updateDeviceListVisibility() {
        // 列表与空状态提示始终同时显示
        rv.setVisibility(View.VISIBLE);
        llEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Seeds the list with printers saved in KnownPrinterStore, skipping addresses already present.
     * An address that fails to resolve is skipped on its own. A failure while loading the store
     * ends the preload silently and skips the list refresh.
     */
    private void preloadKnownDevices() {
        if (mAdapter == null) return;
        try {
            List<KnownPrinterStore.Item> known = KnownPrinterStore.loadAll(this);
            for (KnownPrinterStore.Item it : known) {
                if (mAddrSet.contains(it.address)) continue;
                try {
                    BluetoothDevice d = mAdapter.getRemoteDevice(it.address);
                    if (d == null) continue;
                    mDevices.add(d);
                    mAddrSet.add(it.address);
                } catch (Throwable ignored) {}
            }
            mAdapterRv.notifyDataSetChanged();
        } catch (Throwable ignored) {}
    }

    /**
     * Only the connected case does anything: it stops the sweep and cancels any running discovery.
     * A disconnect changes nothing here beyond the row rebind the caller performs.
     */
    private void onConnectionChanged(boolean connected) {
        if (connected) {
            stopRadarAnimation();
            try {
                if (mAdapter != null && mAdapter.isDiscovering())
                    mAdapter.cancelDiscovery();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Sends the address, plus the name when getName succeeds, under the extra keys "address" and
     * "name".
     */
    private void openPrinterInfo(BluetoothDevice d) {
        Intent it = new Intent(this, PrinterInfoActivity.class);
        it.putExtra("address", d.getAddress());
        try { it.putExtra("name", d.getName()); } catch (Throwable ignored) {}
        startActivity(it);
    }

    /**
     * Collects the runtime permissions this platform level needs: scan and connect from Android 12
     * (API 31) on, fine location before that. It returns true only when nothing is missing.
     * Otherwise it starts the request and returns false, so the caller must not start discovery
     * itself.
     */
    private boolean ensurePermissions() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.BLUETOOTH_SCAN);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_PERMS);
            return false;
        }
        return true;
    }

    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        // An empty result array means the request was interrupted: no discovery.
        if (rc != REQ_PERMS || res.length == 0) return;
        // Every requested permission must be granted.
        for (int r : res) {
            // A single denial ends here with a toast, and discovery is not started.
            if (r != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "缺少蓝牙权限，无法搜索", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startDiscovery();
    }

    /**
     * Cancels any discovery in progress before starting a new one, so each call begins a fresh
     * round. The receiver calls this again when a round ends with an empty list.
     */
    private void startDiscovery() {
        updateDeviceListVisibility();
        if (mAdapter.isDiscovering()) mAdapter.cancelDiscovery();
        startRadarAnimation();
        mAdapter.startDiscovery();
    }

    /**
     * Cancels discovery first, then runs connectBluetooth on a worker thread named
     * printer-connect. The result code is handled on the main thread.
     */
    private void connectDevice(BluetoothDevice d) {
        if (mAdapter != null && mAdapter.isDiscovering()) mAdapter.cancelDiscovery();
        Toast.makeText(this, "连接中…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            int err = BxPrinterHelper.connectBluetooth(d.getAddress());
            String name;
            // The name is read on the worker thread after connecting and passed into the posted
            // block as a final copy.
            try { name = d.getName(); } catch (Throwable t) { name = null; }
            final String fname = name;
            mainHandler.post(() -> {
                // 0 is treated as success: the printer is marked connected in the store, rows
                // rebind, PrinterInfoActivity opens and this panel finishes. -2 gets its own
                // message, and any other code is shown inside the failure toast.
                if (err == 0) {
                    Toast.makeText(this, "连接成功", Toast.LENGTH_SHORT).show();
                    KnownPrinterStore.markConnected(this, d.getAddress(), fname);
                    onConnectionChanged(true);
                    if (mAdapterRv != null) mAdapterRv.notifyDataSetChanged();
                    openPrinterInfo(d);
                    finish();
                } else if (err == -2) {
                    Toast.makeText(this, "不支持的机型", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "连接失败(" + err + ")", Toast.LENGTH_SHORT).show();
                }
            });
        }, "printer-connect").start();
    }

    private void doTestPrint() {
        // Without a connection only a toast is shown. Otherwise runTestPrint runs only if the user
        // confirms the dialog.
        if (!BxPrinterHelper.isConnected()) {
            Toast.makeText(this, "请先连接打印机", Toast.LENGTH_SHORT).show();
            return;
        }
        BxDialogs.showConfirm(this, "测试打印",
                "将打印一张 40×30mm 测试标签，是否继续？",
                "取消", "打印", this::runTestPrint);
    }

    /**
     * Reads density, mode and label type from PrintSettingsStore, then prints one copy of one
     * page. The 320x240 bitmap on a 40x30 page works out to 8 pixels per unit on both axes. The
     * job runs on a worker thread named printer-print.
     */
    private void runTestPrint() {
        final int density = PrintSettingsStore.getDensity(this);
        final int mode = PrintSettingsStore.getMode(this);
        final int totalCopies = 1;
        final int labelType = PrintSettingsStore.getLabelType(this);
        final float pageW = 40;
        final float pageH = 30;

        Bitmap bmp = createTestBitmap(320, 240);
        List<Bitmap> pages = new ArrayList<>();
        pages.add(bmp);

        Toast.makeText(this, "正在打印…", Toast.LENGTH_SHORT).show();
        new Thread(() -> printBitmap(totalCopies, density, labelType, mode, pages, pageW, pageH), "printer-print").start();
    }

    /**
     * Draws three centred lines on white, with sizes and baselines scaled from the bitmap size.
     * For 320x240 the title is 35.2 px at y=84, the subtitle 22.4 px at y=132 and the timestamp 16
     * px at y=187.2. The millisecond timestamp differs on every print.
     */
    private Bitmap createTestBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(w * 0.11f);
        paint.setFakeBoldText(true);
        canvas.drawText("咚咚修", w / 2f, h * 0.35f, paint);
        paint.setTextSize(w * 0.07f);
        paint.setFakeBoldText(false);
        canvas.drawText("打印机连接测试", w / 2f, h * 0.55f, paint);
        paint.setTextSize(w * 0.05f);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(String.valueOf(System.currentTimeMillis()), w / 2f, h * 0.78f, paint);
        return bitmap;
    }

    private void printBitmap(final int totalCopies, final int density, final int labelType, final int mode, final List<Bitmap> pages, final float pageW, final float pageH) {
        try {
            // Total quantity is pages times copies; the test print's 1 page and 1 copy give 1.
            BxPrinterHelper.api().setTotalPrintQuantity(pages.size() * totalCopies);
            // A one-element array lets the anonymous callback advance the page index, because a
            // captured local must be effectively final.
            int[] cursor = new int[] {0};
            BxPrinterHelper.api().startPrintJob(density, labelType, mode, new PrintCallback() {
                @Override public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> map) {
                    // The job is ended only when progress reports the last page and last copy,
                    // matched against pages.size() and totalCopies. With 1 page and 1 copy that is
                    // pageIndex 1 and quantityIndex 1.
                    if (pageIndex == pages.size() && quantityIndex == totalCopies) {
                        try { BxPrinterHelper.api().endPrintJob(); } catch (Throwable ignored) {}
                        mainHandler.post(() -> Toast.makeText(PrinterConnectActivity.this, "打印完成", Toast.LENGTH_SHORT).show());
                    }
                }
                // This two-argument error is the one shown to the user; the one-argument onError
                // overload below does nothing.
                @Override public void onError(int errorCode, int pageIndex) {
                    mainHandler.post(() -> Toast.makeText(PrinterConnectActivity.this, "打印失败: err=" + errorCode, Toast.LENGTH_LONG).show());
                }
                @Override public void onBufferFree(int pageIndex, int total) {
                    // Each onBufferFree call commits the next page from pages and advances cursor.
                    // Calls after the last page has been sent return at once.
                    if (cursor[0] >= pages.size()) return;
                    Bitmap bmp = pages.get(cursor[0]++);
                    // Each page is committed with pageW and pageH, 40 and 30 from runTestPrint,
                    // and the per-page copy count.
                    BxPrinterHelper.api().commitImageData(0, bmp, pageW, pageH, totalCopies, 0, 0, 0, 0, "");
                }
                @Override public void onCancelJob(boolean b) {}
                @Override public void onPause(boolean b) {}
                @Override public void onResume(boolean b) {}
                @Override public void onPausing() {}
                @Override public void onError(int errorCode) {}
            });
        } catch (Throwable t) {
            // Any exception from setting the quantity or starting the job ends up here and is
            // shown in a long toast on the main thread.
            mainHandler.post(() -> Toast.makeText(this, "打印异常: " + t.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    private void attachSwipeToDelete() {
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate set up: stops the sweep, unregisters the receiver (failures
        // ignored), cancels discovery, and passes connListener to clearListener.
        stopRadarAnimation();
        try { unregisterReceiver(receiver); } catch (Throwable ignored) {}
        if (mAdapter != null && mAdapter.isDiscovering()) mAdapter.cancelDiscovery();
        BxPrinterHelper.clearListener(connListener);
    }

    /**
     * Binds each mDevices entry to a swipeable row. A row's text and click behaviour depend on
     * whether its address matches the helper's connected address.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bx_printer_item, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            final BluetoothDevice d = mDevices.get(pos);
            String name;
            try { name = d.getName(); } catch (Throwable t) { name = null; }
            // A non-empty alias from the store overrides the Bluetooth name. With neither, a
            // placeholder label is shown.
            String nick = KnownPrinterStore.getAlias(PrinterConnectActivity.this, d.getAddress());
            if (nick != null && !nick.isEmpty()) name = nick;
            if (name == null) name = "未知设备";

            h.tvName.setText(name);

            // A row counts as connected only when the helper reports a connection and this row's
            // address equals the connected one.
            boolean isConnected = BxPrinterHelper.isConnected()
                    && d.getAddress().equals(BxPrinterHelper.connectedAddress());
            h.tvStatus.setText(isConnected ? "已连接" : "未连接");
            h.tvAction.setText(isConnected ? "详情" : "连接");

            // Captured at bind time, so a click acts on the state from the last bind. The
            // listener's notifyDataSetChanged calls keep that state current.
            final boolean fConnected = isConnected;
            h.tvAction.setOnClickListener(v -> {
                // While the row is swiped open, a tap only closes it instead of connecting or
                // opening details.
                if (h.swipeRoot != null && h.swipeRoot.isOpen()) {
                    h.swipeRoot.close();
                    return;
                }
                if (fConnected) {
                    openPrinterInfo(d);
                } else {
                    connectDevice(d);
                }
            });
            // The row body behaves exactly like the action button.
            h.itemFg.setOnClickListener(v -> {
                if (h.swipeRoot != null && h.swipeRoot.isOpen()) {
                    h.swipeRoot.close();
                    return;
                }
                if (fConnected) {
                    openPrinterInfo(d);
                } else {
                    connectDevice(d);
                }
            });

            // Resets any swipe left open on a recycled view. Swiping is disabled for the connected
            // printer, so its delete button cannot be revealed.
            if (h.swipeRoot != null) {
                h.swipeRoot.resetImmediately();
                h.swipeRoot.setSwipeEnabled(!isConnected);
            }

            h.tvDelete.setOnClickListener(v -> {
                // Uses the holder's current position rather than pos, because earlier deletions
                // shift later rows without rebinding them. NO_POSITION (-1) and out-of-range
                // values are ignored.
                final int p = h.getBindingAdapterPosition();
                if (p < 0 || p >= mDevices.size()) return;
                // List, address set and store are updated together, so a later discovery report
                // can add the device again.
                BluetoothDevice dev = mDevices.remove(p);
                mAddrSet.remove(dev.getAddress());
                KnownPrinterStore.remove(PrinterConnectActivity.this, dev.getAddress());
                if (h.swipeRoot != null) h.swipeRoot.resetImmediately();
                notifyItemRemoved(p);
            });
        }
        @Override public int getItemCount() { return mDevices.size(); }

        class VH extends RecyclerView.ViewHolder {
            BxSwipeItemLayout swipeRoot;
            View itemFg;
            TextView tvName, tvStatus, tvAction, tvDelete;
            VH(View itemView) {
                super(itemView);
                swipeRoot = itemView.findViewById(R.id.swipe_root);
                itemFg = itemView.findViewById(R.id.item_fg);
                tvName = itemView.findViewById(R.id.tv_name);
                tvStatus = itemView.findViewById(R.id.tv_status);
                tvAction = itemView.findViewById(R.id.tv_action);
                tvDelete = itemView.findViewById(R.id.tv_delete);
                // Rows inflated with a parent normally already have layout params. This fallback
                // gives full width and wrapped height when none are set.
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                if (lp == null) {
                    itemView.setLayoutParams(new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }
}
