/*
 * Mutable progress event; both indices stay 0 until they are set.
 */
package com.melbebex.www.jcprintersdk.bean;

/** Progress of a print job: the page (1-based) and how many of its copies are done. */
public class OnPrintProgress {
    public int pageIndex;
    public int quantityIndex;
}
