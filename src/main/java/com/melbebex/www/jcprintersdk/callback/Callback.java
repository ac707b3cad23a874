/*
 * Listener for link and printer-state events; JCPrinter.getElectricity calls onElectricityChange
 * only after a battery read succeeds.
 */
package com.melbebex.www.jcprintersdk.callback;

/** Connection events of the SDK. */
public interface Callback {
    void onConnectSuccess(String address, int type);

    void onDisConnect();

    void onElectricityChange(int electricity);

    void onCoverStatus(int status);

    void onRibbonStatus(int status);

    void onPaperStatus(int status);

    void onFirmErrors();

    void onRfidReadStatus(int status);

    void onRibbonRfidReadStatus(int status);
}
