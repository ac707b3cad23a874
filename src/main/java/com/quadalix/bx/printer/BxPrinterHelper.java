/*
 * Keeps one process-wide handle to the printer SDK and mirrors its Bluetooth link state in static
 * volatile fields. init creates the SDK instance bound to CALLBACK, then starts a background
 * reconnect to the last address saved by KnownPrinterStore. api() recreates the instance lazily
 * when init stored the Application but getInstance failed. CALLBACK updates the cached address and
 * battery level and forwards each event to the single registered listener. The fetch and set
 * methods reach a per-link printer object through reflection, cache it until the link drops or a
 * new link succeeds, and turn any failure into -1, null or false.
 */
package com.quadalix.bx.printer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.bean.AutoShutDownTimeResult;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothVoiceResult;
import com.melbebex.www.jcprintersdk.bean.DeviceSnResult;
import com.melbebex.www.jcprintersdk.bean.DeviceVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ElectricityResult;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.lang.reflect.Field;

/**
 * 打印机蓝牙连通管理。
 *
 * <p>用法：
 * <ol>
 *   <li>App Application 启动时调用 {@link #init(Application)} 完成 SDK 初始化</li>
 *   <li>业务侧调用 {@link #isConnected()} 查询全局连通状态</li>
 *   <li>调用 {@link #connectBluetooth(String)} 触发连接</li>
 *   <li>SDK 回调的 CALLBACK 会把连通状态写入 {@link #sConnected}，并通过
 *       {@link #setListener(ConnectionListener)} 通知外部页面刷新 UI</li>
 * </ol>
 */
public final class BxPrinterHelper {

    private static final String TAG = "BxPrinter";

    /**
     * Methods run on whatever thread the SDK uses to call CALLBACK, because the forwarding is
     * direct. Only onElectricity has a default, so implementers must supply the connect and
     * disconnect handlers.
     */
    public interface ConnectionListener {
        /** 蓝牙连接成功，address 是当前连接成功的地址 */
        void onConnected(String address);

        void onDisconnected();

        /** 回调：电量变化。 */
        default void onElectricity(int level) {}
    }

    /**
     * sApp serves as the init-done flag for the double-checked lock in init. It is also the
     * context api() uses to rebuild sApi.
     */
    private static volatile Application sApp;
    private static volatile JCPrintApi sApi;
    /**
     * Written by CALLBACK and close(). isConnected() asks the SDK directly instead of reading this
     * field.
     */
    private static volatile boolean sConnected;
    private static volatile String sConnectedAddress;
    /**
     * -1 means unknown. It is the starting value and the value after close() or a disconnect.
     */
    private static volatile int sElectricity = -1;
    private static volatile ConnectionListener sListener;
    /** 反射取得的 d.a.h() 实例，用于调用 getDeviceSn 等方法。 */
    private static volatile Object sPrinter;

    private BxPrinterHelper() {
    }

    /** App 启动时只调一次，完成 SDK 初始化。 */
    public static void init(Application app) {
        // This fast path takes no lock. The second check inside the lock stops two threads that
        // both saw null from initializing twice. sApp is set before the SDK calls, so a
        // getInstance failure leaves sApi null for api() to retry later.
        if (sApp != null) return;
        synchronized (BxPrinterHelper.class) {
            if (sApp != null) return;
            sApp = app;
            try {
                sApi = JCPrintApi.getInstance(CALLBACK);
                int code = sApi.initSdk(app);
                Log.d(TAG, "initSdk=" + code);
            } catch (Throwable t) {
                Log.e(TAG, "init failed", t);
            }
        }
        // 启动后对最近一次成功连接的地址自动发起一次连通
        tryAutoReconnect(app);
    }

    /**
     * 尝试用持久化中记录的"上次成功连接地址"自动连通。
     * 该调用是异步非阻塞的，失败不影响 UI。
     */
    public static void tryAutoReconnect(Context ctx) {
        // Nothing is attempted without a saved address, or when the SDK already reports a link.
        String last = KnownPrinterStore.lastConnectedAddress(ctx);
        if (last == null || last.isEmpty()) return;
        if (isConnected()) return;
        // The connect call runs on its own thread, so the caller is not held up. Its return code
        // is only logged, and any state change arrives through CALLBACK.
        new Thread(() -> {
            try {
                // If init never ran, api() returns null. The resulting exception is caught and
                // logged as a warning.
                int code = api().connectBluetoothPrinter(last);
                Log.d(TAG, "autoReconnect " + last + " => " + code);
            } catch (Throwable t) {
                Log.w(TAG, "autoReconnect err: " + t.getMessage());
            }
        }, "bx-auto-reconnect").start();
    }

    public static JCPrintApi api() {
        // The instance is rebuilt only once init has stored an Application. Before that this
        // returns null, so callers must expect null.
        if (sApi == null && sApp != null) {
            sApi = JCPrintApi.getInstance(CALLBACK);
            sApi.initSdk(sApp);
        }
        return sApi;
    }

    public static boolean isConnected() {
        try {
            // The SDK's isConnection() returning 0 means a live link. A missing instance or any
            // SDK exception counts as not connected.
            return sApi != null && sApi.isConnection() == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 连接指定地址的蓝牙打印机。
     *
     * @return SDK 返回的状态码；异常时返回 -1
     */
    public static int connectBluetooth(String address) {
        try {
            // Any exception, including one from a null api() result, becomes -1. Every other value
            // comes straight from the SDK.
            return api().connectBluetoothPrinter(address);
        } catch (Throwable t) {
            Log.e(TAG, "connect err", t);
            return -1;
        }
    }

    public static void close() {
        try {
            // Errors from the SDK's close are swallowed, so the cached state below is always
            // reset.
            if (sApi != null) sApi.close();
        } catch (Throwable ignore) {
        }
        // Cached address and electricity are reset here directly instead of waiting for
        // onDisConnect. sPrinter is dropped when the next connection succeeds.
        sConnected = false;
        sConnectedAddress = null;
        sElectricity = -1;
    }

    /** 反射取得 JCPrintApi.d.a.h() 返回的实例并缓存；未连接时清空缓存。 */
    private static Object printer() {
        // The cache is dropped whenever the link is down or a new connection succeeds, so every
        // link fetches its own instance.
        if (!isConnected()) {
            sPrinter = null;
            return null;
        }
        if (sPrinter != null) return sPrinter;
        try {
            // Reads JCPrintApi's static field d, then field a on that object, then calls h() on
            // it. A null at either field step returns null without caching anything, so the next
            // call tries again.
            Field f = JCPrintApi.class.getDeclaredField("d");
            f.setAccessible(true);
            Object apiInst = f.get(null);
            if (apiInst == null) return null;

            Field fa = apiInst.getClass().getDeclaredField("a");
            fa.setAccessible(true);
            Object bt = fa.get(apiInst);
            if (bt == null) return null;

            // Only a successful lookup is cached. An exception is logged and leaves the cache
            // empty.
            sPrinter = bt.getClass().getMethod("h").invoke(bt);
            return sPrinter;
        } catch (Throwable t) {
            Log.w(TAG, "get printer fail: " + t.getMessage());
            return null;
        }
    }

    /** 同步拉取设备当前电量，失败返回 -1。 */
    public static int fetchElectricity() {
        try {
            Object p = printer();
            if (p == null) return -1;
            // The method is looked up by name at run time. A missing method throws and is caught,
            // and an unexpected result type falls through; either way the result is -1.
            Object r = p.getClass().getMethod("getElectricity").invoke(p);
            if (r instanceof ElectricityResult) {
                ElectricityResult er = (ElectricityResult) r;
                // Only a zero code updates the cache, so a failed read keeps the last level from
                // CALLBACK or from an earlier fetch.
                if (er.code == 0) {
                    sElectricity = er.level;
                    return sElectricity;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "getElectricity err: " + t.getMessage());
        }
        return -1;
    }

    /**
     * 同步拉取设备序列号 SN。
     *
     * @return SN 字符串；设备未连接或指令异常返回 null
     */
    public static String fetchSn() {
        try {
            Object p = printer();
            if (p == null) return null;
            Object r = p.getClass().getMethod("getDeviceSn").invoke(p);
            if (r instanceof DeviceSnResult) {
                DeviceSnResult sr = (DeviceSnResult) r;
                // A non-zero code gives null, the same result as having no device.
                return (sr.code == 0) ? sr.sn : null;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getDeviceSn err: " + t.getMessage());
        }
        return null;
    }

    /**
     * 同步拉取设备软件版本。
     */
    public static String fetchSoftwareVersion() {
        try {
            Object p = printer();
            if (p == null) return null;
            Object r = p.getClass().getMethod("getSoftWareVersion").invoke(p);
            if (r instanceof VersionResult) {
                VersionResult vr = (VersionResult) r;
                // Same pattern as fetchSn: null when there is no printer, on a non-zero code, on a
                // wrong result type or on an exception.
                return (vr.code == 0) ? vr.version : null;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getSoftware err: " + t.getMessage());
        }
        return null;
    }

    /**
     * 同步拉取设备硬件版本。
     */
    public static String fetchHardwareVersion() {
        try {
            Object p = printer();
            if (p == null) return null;
            Object r = p.getClass().getMethod("getHardWareVersion").invoke(p);
            if (r instanceof VersionResult) {
                VersionResult vr = (VersionResult) r;
                return (vr.code == 0) ? vr.version : null;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getHardware err: " + t.getMessage());
        }
        return null;
    }

    /** 同步拉取自动关机时间级别，失败 -1 */
    public static int fetchAutoShutdown() {
        try {
            Object p = printer();
            if (p == null) return -1;
            Object r = p.getClass().getMethod("getAutoShutDownTime").invoke(p);
            if (r instanceof AutoShutDownTimeResult) {
                AutoShutDownTimeResult ar = (AutoShutDownTimeResult) r;
                // The level is returned as the SDK reports it. -1 covers no printer, a non-zero
                // code and any exception.
                return (ar.code == 0) ? ar.level : -1;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getAuto err: " + t.getMessage());
        }
        return -1;
    }

    /** 设置自动关机时间级别，返回是否成功 */
    public static boolean setAutoShutdown(int level) {
        try {
            Object p = printer();
            if (p == null) return false;
            // The level goes to the SDK unchecked. Success means a BaseResult with code 0; any
            // other result type counts as failure.
            Object r = p.getClass().getMethod("setAutoShutDownTime", int.class).invoke(p, level);
            if (r instanceof BaseResult) {
                return ((BaseResult) r).code == 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, "setAuto err: " + t.getMessage());
        }
        return false;
    }

    /** 同步拉取设备音量级别（机身音量），失败 -1 */
    public static int fetchDeviceVoice() {
        try {
            Object p = printer();
            if (p == null) return -1;
            Object r = p.getClass().getMethod("getDeviceVoice").invoke(p);
            if (r instanceof DeviceVoiceResult) {
                DeviceVoiceResult vr = (DeviceVoiceResult) r;
                return (vr.code == 0) ? vr.level : -1;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getVoice err: " + t.getMessage());
        }
        return -1;
    }

    /** 设置音量级别 */
    public static boolean setDeviceVoice(int level) {
        try {
            Object p = printer();
            if (p == null) return false;
            // Same contract as setAutoShutdown: true only for a BaseResult with code 0.
            Object r = p.getClass().getMethod("setDeviceVoice", int.class).invoke(p, level);
            if (r instanceof BaseResult) {
                return ((BaseResult) r).code == 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, "setVoice err: " + t.getMessage());
        }
        return false;
    }

    /** 同步拉取蓝牙音量级别，失败 -1 */
    public static int fetchBluetoothVoice() {
        try {
            Object p = printer();
            if (p == null) return -1;
            Object r = p.getClass().getMethod("getBluetoothDeviceVoice").invoke(p);
            if (r instanceof BluetoothVoiceResult) {
                BluetoothVoiceResult vr = (BluetoothVoiceResult) r;
                return (vr.code == 0) ? vr.level : -1;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getBtVoice err: " + t.getMessage());
        }
        return -1;
    }

    /** 设置蓝牙音量级别 */
    public static boolean setBluetoothVoice(int level) {
        try {
            Object p = printer();
            if (p == null) return false;
            // Same contract as setAutoShutdown: true only for a BaseResult with code 0.
            Object r = p.getClass().getMethod("setBluetoothVoice", int.class).invoke(p, level);
            if (r instanceof BaseResult) {
                return ((BaseResult) r).code == 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, "setBtVoice err: " + t.getMessage());
        }
        return false;
    }

    /**
     * 紙张校准，返回是否成功。
     */
    public static boolean paperCalibration(int type) {
        try {
            Object p = printer();
            if (p == null) return false;
            // type goes to the SDK as given. Success is judged only by the code of the returned
            // PaperInfoResult.
            Object r = p.getClass().getMethod("paperCalibration", int.class).invoke(p, type);
            if (r instanceof PaperInfoResult) {
                return ((PaperInfoResult) r).code == 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, "paperCalib err: " + t.getMessage());
        }
        return false;
    }

    /** 取缓存的电量；-1 代表未知 */
    public static int cachedElectricity() {
        // Updated by CALLBACK and by a successful fetchElectricity. It is reset to -1 on close or
        // disconnect.
        return sElectricity;
    }

    /** 取当前连接的蓝牙地址（未连接为 null） */
    public static String connectedAddress() {
        return sConnectedAddress;
    }

    /**
     * Replaces any earlier listener. Pair it with clearListener, passing the same instance.
     */
    public static void setListener(ConnectionListener l) {
        sListener = l;
    }

    /**
     * Stops notifications only while l is still the listener: a screen that closes after the next
     * screen has set its own listener leaves that one in place.
     */
    public static void clearListener(ConnectionListener l) {
        if (sListener == l) sListener = null;
    }

    /**
     * Registered with the SDK in init and api(). Each handler copies sListener into a local first,
     * so a concurrent clearListener between the check and the call cannot cause a null
     * dereference.
     */
    private static final Callback CALLBACK = new Callback() {
        @Override
        public void onElectricityChange(int electricity) {
            // The cache is updated before the listener is notified, so a listener that calls
            // cachedElectricity sees the new level.
            sElectricity = electricity;
            ConnectionListener l = sListener;
            if (l != null) l.onElectricity(electricity);
        }

        @Override
        public void onConnectSuccess(String address, int type) {
            sConnected = true;
            sConnectedAddress = address;
            // The SDK makes a new printer object for every link: the cached one belongs to the last.
            sPrinter = null;
            ConnectionListener l = sListener;
            if (l != null) l.onConnected(address);
        }

        @Override
        public void onDisConnect() {
            // Clears the address and resets the battery level before the listener hears of the
            // disconnect. sPrinter is left for printer() to drop once isConnected() turns false.
            sConnected = false;
            sConnectedAddress = null;
            sElectricity = -1;
            ConnectionListener l = sListener;
            if (l != null) l.onDisconnected();
        }

        // Cover, ribbon, paper, firmware and RFID events are accepted and ignored.
        @Override public void onCoverStatus(int status) {}
        @Override public void onRibbonStatus(int status) {}
        @Override public void onPaperStatus(int status) {}
        @Override public void onFirmErrors() {}
        @Override public void onRfidReadStatus(int status) {}
        @Override public void onRibbonRfidReadStatus(int status) {}
    };
}
