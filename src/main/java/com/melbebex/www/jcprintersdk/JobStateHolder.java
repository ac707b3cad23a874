package com.melbebex.www.jcprintersdk;

/** Whether the running job was paused or cancelled, so no further pages are asked for. */
public final class JobStateHolder {
    private static final JobStateHolder INSTANCE = new JobStateHolder();
    private volatile boolean cancelled;

    public static JobStateHolder getInstance() {
        return INSTANCE;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
