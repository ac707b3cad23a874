/*
 * Holds what is known about a connected printer: version strings, head width, accuracy, alignment,
 * RFID support flags, a support flag for reading this info, electricLevel and a colour-support
 * array. The version and head fields start at -1, and isSupportGetPrinterInfo starts at -3.
 * setData copies the version, head and support fields from another instance but leaves
 * electricLevel and supportColor as they are. refreshData restores the same fields to their
 * starting values, and the two version-number getters parse the stored strings as doubles.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * Fields default to -1, and refreshData restores those defaults. NO_SUPPORT_PRINTER_INFO holds -3
 * in every version and numeric field.
 */
public class PrinterInfo {
    //自不支持设置
    public static final PrinterInfo NO_SUPPORT_PRINTER_INFO = new PrinterInfo();

    static {
        // Static initializers run in textual order, so the field above already exists when these
        // setters run.
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrinterSoftwareVersion("-3");
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrinterHardwareVersion("-3");
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrintHeadAlignment(-3);
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrintingAccuracy(-3);
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrinterHeadWidth(-3);
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setPrinterSupportWriteRfid(false);
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setSupportRfid(false);
        PrinterInfo.NO_SUPPORT_PRINTER_INFO.setIsSupportGetPrinterInfo(-3);

    }

    private String printerSoftwareVersion = "-1";
    private String printerHardwareVersion = "-1";
    private int printerHeadWidth = -1;
    private int printingAccuracy = -1;
    private int printHeadAlignment = -1;

    private boolean isSupportRfid = false;
    /**
     * Starts at -3 rather than -1, and refreshData restores -3 as well.
     */
    private int isSupportGetPrinterInfo = -3;
    private boolean isPrinterSupportWriteRfid = false;


    /**
     * Neither setData nor refreshData touches this field, so it keeps its value across both.
     */
    public int electricLevel = 4;

    public double getPrinterHardwareVersionNumber() {
        // The default "-1" parses to -1.0 and "-3" to -3.0; a string that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(printerHardwareVersion);
    }

    public double getPrinterSoftwareVersionNumber() {
        return Double.parseDouble(printerSoftwareVersion);
    }


    public void setData(PrinterInfo printerInfo) {
        // A null argument throws NullPointerException on this first read; electricLevel and
        // supportColor are not copied.
        this.printerSoftwareVersion = printerInfo.getPrinterSoftwareVersion();
        this.printerHardwareVersion = printerInfo.getPrinterHardwareVersion();
        this.printerHeadWidth = printerInfo.getPrinterHeadWidth();
        this.printingAccuracy = printerInfo.getPrintingAccuracy();
        this.printHeadAlignment = printerInfo.getPrintHeadAlignment();
        this.isSupportRfid = printerInfo.isSupportRfid;
        this.isSupportGetPrinterInfo = printerInfo.isSupportGetPrinterInfo;
        this.isPrinterSupportWriteRfid = printerInfo.isPrinterSupportWriteRfid;
    }

    @Override
    public String toString() {
        return "PrinterInfo{" +
                "printerSoftwareVersion='" + printerSoftwareVersion + '\'' +
                ", printerHardwareVersion='" + printerHardwareVersion + '\'' +
                ", printerHeadWidth=" + printerHeadWidth +
                ", printingAccuracy=" + printingAccuracy +
                ", printHeadAlignment=" + printHeadAlignment +
                ", isSupportRfid=" + isSupportRfid +
                ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo +
                ", isPrinterSupportWriteRfid=" + isPrinterSupportWriteRfid +
                '}';
    }

    /**
     * Eight entries, with only the first set to 1 by default; volatile covers the array reference,
     * not its elements, and getSupportColor returns this same array, so a caller's changes to it
     * show up here.
     */
    public volatile int[] supportColor = new int[]{1, 0, 0, 0, 0, 0, 0, 0};

    public int getElectricLevel() {
        return electricLevel;
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public int getPrintHeadAlignment() {
        return printHeadAlignment;
    }

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    public int getPrinterHeadWidth() {
        return printerHeadWidth;
    }

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    public int getPrintingAccuracy() {
        return printingAccuracy;
    }

    public int[] getSupportColor() {
        return supportColor;
    }

    public boolean isPrinterSupportWriteRfid() {
        return isPrinterSupportWriteRfid;
    }

    public boolean isSupportRfid() {
        return isSupportRfid;
    }

    /**
     * 重置打印机信息数据
     */
    public void refreshData() {
        // Restores exactly the fields setData copies, leaving electricLevel and supportColor
        // untouched.
        printerSoftwareVersion = "-1";
        printerHardwareVersion = "-1";
        printerHeadWidth = -1;
        printingAccuracy = -1;
        printHeadAlignment = -1;
        isSupportRfid = false;
        isSupportGetPrinterInfo = -3;
        isPrinterSupportWriteRfid = false;
    }

    public void setElectricLevel(int electricLevel) {
        this.electricLevel = electricLevel;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    public void setPrintHeadAlignment(int printHeadAlignment) {
        this.printHeadAlignment = printHeadAlignment;
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    public void setPrinterHeadWidth(int printerHeadWidth) {
        this.printerHeadWidth = printerHeadWidth;
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    public void setPrinterSupportWriteRfid(boolean printerSupportWriteRfid) {
        isPrinterSupportWriteRfid = printerSupportWriteRfid;
    }

    public void setPrintingAccuracy(int printingAccuracy) {
        this.printingAccuracy = printingAccuracy;
    }

    public void setSupportColor(int[] supportColor) {
        this.supportColor = supportColor;
    }

    public void setSupportRfid(boolean supportRfid) {
        isSupportRfid = supportRfid;
    }
}
