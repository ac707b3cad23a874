package com.melbebex.www.jcprintersdk;

import java.util.concurrent.atomic.AtomicInteger;

/** Profiles sized by their dpi value and a dots-per-mm scale. */
public abstract class DpiProfileBase extends PrintTaskBase {
    /** The job state: the same object as threadState. */
    public final AtomicInteger state = threadState;

    /** Dots per millimetre; by default the dpi value. */
    public float getScale() {
        return getDpi();
    }

    /** Head width in dots; by default the dpi value (a 96-dot head reports dpi 96). */
    @Override
    public int getWidth() {
        return (int) getDpi();
    }
}
