/*
 * Version text as read; it stays null when the read failed.
 */
package com.melbebex.www.jcprintersdk.bean;

public class VersionResult extends BaseResult {
    public String version;
}
