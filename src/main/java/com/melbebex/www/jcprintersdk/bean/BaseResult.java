/*
 * A new result starts with code 0, so success needs no assignment.
 */
package com.melbebex.www.jcprintersdk.bean;

/** Result of a printer command: code 0 is success, anything else the failure's code. */
public class BaseResult {
    public int code;
}
