/*
 * Pause event whose success flag is fixed at construction and cannot change.
 */
package com.melbebex.www.jcprintersdk.bean;

/** Reported when a print job has been paused. */
public class OnPrintPause {
    public final boolean success;

    public OnPrintPause(boolean success) {
        this.success = success;
    }
}
