package com.melbebex.www.jcprintersdk;

/** Narrow printers that use the engine as it is. */
public abstract class SimpleProfileBase extends PrintTaskBase {
}
