/*
 * Serial text as read; it stays null when the read failed.
 */
package com.melbebex.www.jcprintersdk.bean;

public class DeviceSnResult extends BaseResult {
    public String sn;
}
