/*
 * Front end over a PrinterInfoGetter and a PrinterInfoSetter bound to one DeviceAdapter and
 * Callback. Every public method runs its body through call, which fills a new result object and
 * turns a PrinterException into the result's code, so callers never see that exception; other
 * exceptions still propagate. Getters leave code at its default 0 on success, while setters copy
 * the setter's own 0, -1 or -3 into code.
 */
package com.melbebex.www.jcprintersdk.printer;

import com.melbebex.www.jcprintersdk.DeviceAdapter;
import com.melbebex.www.jcprintersdk.bean.AutoShutDownTimeResult;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothVoiceResult;
import com.melbebex.www.jcprintersdk.bean.DeviceSnResult;
import com.melbebex.www.jcprintersdk.bean.DeviceVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ElectricityResult;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.util.function.Consumer;

/**
 * The connected printer's information and settings. Each call returns its result with code 0 on
 * success, else the failure's code (-1 no answer, -3 refused, or a PrinterException code).
 */
public class JCPrinter {
    /** An SDK failure with its code. */
    public static class PrinterException extends RuntimeException {
        /**
         * Holds the SDK code, such as IO_ERROR, NO_REPLY or a printer code shifted left 8.
         */
        public final int errorCode;

        public PrinterException(int errorCode) {
            super("printer error " + errorCode);
            this.errorCode = errorCode;
        }
    }

    private final DeviceAdapter adapter;
    private final PrinterInfoGetter getter;
    private final PrinterInfoSetter setter;
    private final Callback callback;

    /**
     * All four are stored as given; none is checked for null.
     */
    public JCPrinter(DeviceAdapter adapter, PrinterInfoGetter getter, PrinterInfoSetter setter, Callback callback) {
        this.adapter = adapter;
        this.getter = getter;
        this.setter = setter;
        this.callback = callback;
    }

    /**
     * Fields the body set before a PrinterException are kept, so a failed result can carry a
     * partial value next to its code.
     */
    private static <R extends BaseResult> R call(R result, Consumer<R> body) {
        try {
            body.accept(result);
        } catch (PrinterException e) {
            // Example: an unanswered battery read throws NO_REPLY in the getter, so the result has
            // code 5644 and level 0.
            result.code = e.errorCode;
        }
        return result;
    }

    /** Reads the battery level and reports it to Callback.onElectricityChange. */
    public ElectricityResult getElectricity() {
        return call(new ElectricityResult(), r -> {
            // The streams are read from the adapter on each call, not captured at construction.
            r.level = getter.getElectricity(adapter.outputStream, adapter.inputStream);
            // This runs only when the read returned; a read that throws skips the callback.
            callback.onElectricityChange(r.level);
        });
    }

    public DeviceSnResult getDeviceSn() {
        return call(new DeviceSnResult(), r -> r.sn = getter.getDeviceSn(adapter.outputStream, adapter.inputStream));
    }

    public VersionResult getSoftWareVersion() {
        return call(new VersionResult(),
                r -> r.version = getter.getSoftWareVersion(adapter.outputStream, adapter.inputStream));
    }

    public VersionResult getHardWareVersion() {
        return call(new VersionResult(),
                r -> r.version = getter.getHardWareVersion(adapter.outputStream, adapter.inputStream));
    }

    public AutoShutDownTimeResult getAutoShutDownTime() {
        return call(new AutoShutDownTimeResult(),
                r -> r.level = getter.getAutoShutDownTime(adapter.outputStream, adapter.inputStream));
    }

    public BaseResult setAutoShutDownTime(int level) {
        // The setter's return replaces the default 0: -3 when refused, -1 when there is no reply.
        return call(new BaseResult(),
                r -> r.code = setter.setAutoShutDownTime(level, adapter.outputStream, adapter.inputStream));
    }

    public DeviceVoiceResult getDeviceVoice() {
        return call(new DeviceVoiceResult(),
                r -> r.level = getter.getDeviceVoice(adapter.outputStream, adapter.inputStream));
    }

    public BaseResult setDeviceVoice(int level) {
        return call(new BaseResult(),
                r -> r.code = setter.setDeviceVoice(level, adapter.outputStream, adapter.inputStream));
    }

    public BluetoothVoiceResult getBluetoothDeviceVoice() {
        return call(new BluetoothVoiceResult(),
                r -> r.level = getter.getBluetoothDeviceVoice(adapter.outputStream, adapter.inputStream));
    }

    public BaseResult setBluetoothVoice(int level) {
        return call(new BaseResult(),
                r -> r.code = setter.setBluetoothVoice(level, adapter.outputStream, adapter.inputStream));
    }

    /**
     * The calibration result carries only the code, taken from the setter.
     */
    public PaperInfoResult paperCalibration(int type) {
        return call(new PaperInfoResult(),
                r -> r.code = setter.paperCalibration(type, adapter.outputStream, adapter.inputStream));
    }
}
