package com.melbebex.www.jcprintersdk;

/**
 * The link's command codes. A frame is 0x55 0x55, command, data length, data, checksum (XOR of
 * command, length and data), 0xAA 0xAA. The printer answers a request with the command
 * {@link #reply(byte)}, or with an error frame (head {@link #ERROR_REPLY_HEAD}, the error code in data[0]).
 * Row packets get no answer.
 */
public final class Command {
    private Command() {
    }

    public static final byte HEAD = 0x55;
    public static final byte TAIL = (byte) 0xAA;

    /** Head of an error reply (0xDB). */
    public static final byte[] ERROR_REPLY_HEAD = {HEAD, HEAD, (byte) 0xDB};
    /** Head of a page-number reply (0xB3), the printed page count big-endian in data[0..1]. */
    public static final byte[] PAGE_NUMBER_REPLY_HEAD = {HEAD, HEAD, (byte) 0xB3};

    /** Job start: density, label type, mode, total quantity (2 bytes). */
    public static final byte JOB_START = 0x01;
    /** Page start: rotated (0/1), a parameter, copies (2 bytes). */
    public static final byte PAGE_START = 0x02;
    /** Page size: rows (2), row width in dots (2), copies (2), gap type, rotated. */
    public static final byte PAGE_SIZE = 0x03;
    /** Page end: the printer prints the page's copies. */
    public static final byte PAGE_END = 0x06;
    /** Cancel what is not printed yet. */
    public static final byte CANCEL = 0x07;
    /** May the printer take a page (answer 1) or not (0). */
    public static final byte ALLOW_PRINT_CLEAR = 0x08;
    /** Job end. */
    public static final byte JOB_END = 0x0F;
    /** Printed page count query; answered with the head PAGE_NUMBER_REPLY_HEAD. */
    public static final byte PAGE_NUMBER = 0x33;
    /** Blank rows: row (2), repeat count (frame byte 6). */
    public static final byte BLANK_ROW = (byte) 0x84;
    /** Bitmap row: row (2), black dots (2), row bytes, repeat count (frame byte 9), the row's bits. */
    public static final byte BITMAP_ROW = (byte) 0x85;

    public static final byte GET_ELECTRICITY = 0x10;
    public static final byte GET_SN = 0x11;
    public static final byte GET_SOFTWARE_VERSION = 0x12;
    public static final byte GET_HARDWARE_VERSION = 0x13;
    public static final byte GET_AUTO_SHUTDOWN = 0x14;
    public static final byte SET_AUTO_SHUTDOWN = 0x15;
    public static final byte GET_DEVICE_VOICE = 0x16;
    public static final byte SET_DEVICE_VOICE = 0x17;
    public static final byte GET_BLUETOOTH_VOICE = 0x18;
    public static final byte SET_BLUETOOTH_VOICE = 0x19;
    /** Paper calibration for a paper type. */
    public static final byte PAPER_CALIBRATION = 0x1A;

    /** The command of the printer's answer to a request. */
    public static byte reply(byte request) {
        return (byte) (request | 0x80);
    }
}
