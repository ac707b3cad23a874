/*
 * Builds the info getter, info setter and print task for the printer type given to the
 * constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * @desc: 打印机类型工厂类
 */
public class PrinterTypeFactory extends PrinterFactory {

    /**
     * Each call to createInfoGetter or createInfoSetter builds a new object from this type. The
     * print task, in contrast, is a shared single instance.
     */
    public int type;

    public PrinterTypeFactory(int type) {
        this.type = type;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new TypePrinterInfoGetter(type);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new TypePrinterInfoSetter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        // Type 1 gets PrinterProfile576, and any other type gets B3sPrintTask. Both use 576 dots,
        // but B3sPrintTask also sends a page-start command.
        return type == 1? PrinterProfile576.getInstance() : B3sPrintTask.getInstance();
    }

}
