/*
 * Hands the Application to PrinterEntry.init once per process, before any activity or service is
 * created.
 */
package com.quadalix.bx;

import android.app.Application;

import com.quadalix.bx.printer.PrinterEntry;

/** Application：启动时初始化打印机模块（SDK 初始化 + 自动回连上次的打印机）。 */
public class BxApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrinterEntry.init(this);
    }
}
