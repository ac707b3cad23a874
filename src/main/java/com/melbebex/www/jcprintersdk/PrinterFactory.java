/*
 * Turns a Bluetooth device name into a model index, and that index into a factory for the model's
 * PrintTask and its info reader and writer. forModel indexes MODELS directly, so it needs an index
 * from modelOf that is not -1; -1 throws ArrayIndexOutOfBoundsException. B3S and B32 get a plain
 * PrinterTypeFactory, and every other model gets a ModelFactory that hands out one fixed
 * PrintTask.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.util.Locale;

import zpSDK.zpSDK.zpBluetoothPrinter;

/** Makes a printer model's print task and information reader and writer. */
public abstract class PrinterFactory {
    /** Device-name prefixes of the supported models, longest first; the index is the model type. */
    static final String[] MODELS = {"D110", "D101", "Z401", "B16", "B3S", "B32", "B21", "D11", "B1", "K3"};

    public abstract PrinterInfoGetter createInfoGetter();

    public abstract PrinterInfoSetter createInfoSetter();

    public abstract PrintTask createPrintTask();

    /** The model type of a device name, -1 when no model matches. */
    static int modelOf(String deviceName) {
        if (deviceName == null) {
            return -1;
        }
        // Upper-casing with Locale.ROOT makes "b21-7788" match B21 whatever the device locale is.
        String name = deviceName.toUpperCase(Locale.ROOT);
        // The first matching prefix wins, so D110 must come before D11 and B16 before B1: "D110-x"
        // also starts with "D11".
        for (int i = 0; i < MODELS.length; i++) {
            if (name.startsWith(MODELS[i])) {
                return i;
            }
        }
        return -1;
    }

    static PrinterFactory forModel(int model, Context context) {
        switch (MODELS[model]) {
            case "B3S":
                return new PrinterTypeFactory(0);
            case "B32":
                return new PrinterTypeFactory(1);
            case "B16":
                return new ModelFactory(model, B16NewPrintTask.getInstance());
            case "B21":
            case "B1":
                return new ModelFactory(model, PrinterProfile384.getInstance());
            case "K3":
                return new ModelFactory(model, LabelProfile384.getInstance());
            case "D110":
            case "D101":
            case "D11":
                return new ModelFactory(model, PrinterProfile96.getInstance());
            default: // Z401
                // Z401 gets a new zpBluetoothPrinter and BluetoothPrintJob, built on the given
                // context, on every forModel call.
                return new ModelFactory(model, new BluetoothPrintJob(new zpBluetoothPrinter(context), context));
        }
    }

    /** A model whose task is fixed; its information goes through the common reader and writer. */
    private static final class ModelFactory extends PrinterTypeFactory {
        private final PrintTask task;

        ModelFactory(int type, PrintTask task) {
            super(type);
            this.task = task;
        }

        @Override
        public PrintTask createPrintTask() {
            // Every call returns the same task object given at construction.
            return task;
        }
    }
}
