package com.melbebex.www.jcprintersdk;

/** Destination of the SDK loggers' lines. */
public interface LogWriter {
    void write(String level, String message);
}
