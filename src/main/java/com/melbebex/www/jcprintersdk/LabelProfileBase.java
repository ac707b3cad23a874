package com.melbebex.www.jcprintersdk;

/** Label printers: 8 dots per mm, a 384-dot head, a margin by print mode. */
public abstract class LabelProfileBase extends PrintTaskBase {
    @Override
    public float getDpi() {
        return 8f;
    }

    @Override
    public int getWidth() {
        return 384;
    }

    /** Margin in millimetres: 1 in mode 2, none otherwise. */
    public double getScale(int mode) {
        return mode == 2 ? 1 : 0;
    }
}
