/*
 * Battery level as read; it means something only when code is 0.
 */
package com.melbebex.www.jcprintersdk.bean;

public class ElectricityResult extends BaseResult {
    public int level;
}
