/*
 * Runs a print job one page at a time for this printer type, and lets pause, resume and cancel act
 * on the same shared lock and state counter. printPage starts the job when the state is 0. While
 * the state is 1, it checks permission, renders, sends the page packet and page info, then blocks
 * in waitForProgressResponse. That loop calls waitForPage until the page task finishes or the
 * state leaves 1. waitForPage reads page-number replies, advances the page task and reports
 * progress once for each page counted. cancelJob and pause take the same lock, send cancel or
 * end-job commands and set the state to 3, 2 or 6, using the printing and cancelRequested flags to
 * decide what to send.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class B16NewPrintTask extends DpiProfileBase {
    /**
     * Created lazily by getInstance with double-checked locking; volatile lets threads that skip
     * the synchronized block see a fully built object.
     */
    public static volatile B16NewPrintTask instance;
    /**
     * True only from the end of completePage until waitForProgressResponse returns or waitForPage
     * sees the last page; pause reads it to choose between sending the end-job check and sending a
     * cancel.
     */
    public boolean printing;//控制暂停时机用
    /**
     * While true, waitForProgressResponse swallows errors from waitForPage instead of rethrowing
     * them; cancelJob and the state-1 pause path set it, and printPage and resume clear it.
     */
    public boolean cancelRequested = false;

    public static B16NewPrintTask getInstance() {
        if (instance == null) {
            synchronized (B16NewPrintTask.class) {
                if (instance == null) {
                    instance = new B16NewPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDpi() {
        // This 96 is also passed to the trimming calculation in computeMargins.
        return 96;
    }

    @Override
    public float getScale() {
        return 8.0F;
    }

    public int allowPrintClear(String object, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        // Returns DataSend's result unchanged; the object argument is not used.
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    @Override
    public void printPage() {
        LogcatSdkLogger.logDebug("B16NewPrintTask", "printPage", "begin");
        try {
            // Clearing both flags first keeps a cancel or pause from an earlier page from hiding
            // this page's errors.
            cancelRequested = false;
            printing = false;
            JobStateHolder.getInstance().setCancelled(false);
            DataProcess.setIgnoredErrors(new byte[]{(byte)0x0A});
            synchronized (lock) {
                // These are two separate ifs, not if/else, so a job started here goes straight on
                // to the page steps in the same call if the state is then 1.
                if (state.get() == 0) {
                    lastPage = 0;
                    startJob();
                }
                if (state.get() == 1) {
                    // Permission is checked before any rendering, so a refusal skips all page work
                    // and goes straight to the catch below.
                    checkPrintPermission();
                    prepareRender();
                    addPage(pageInfo);
                    writePacket(pageTask.packetData);
                    sendPageInfo(pageInfo);
                    completePage();
                    // Set only after the page has been fully sent, so a pause that gets the lock
                    // before this point sends the end-job check rather than a cancel.
                    printing = true;
                    waitForProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any printer error puts the state at 4, which pause handles as its own case, before
            // handleError reports it.
            state.set(4);
            handleError(e);
        }  finally {
            synchronized (lock) {
                // Runs on success and failure alike, waking any thread that waits on lock.
                lock.notifyAll();
            }
            LogcatSdkLogger.logDebug("B16NewPrintTask", "printPage", "end");
        }
    }

    /**
     * Polls up to 300 times with 100 ms sleeps. Returns true when the reported page changes and
     * false once state is 2 or 3. Throws 5644 on a null reply, five empty replies in a row, or
     * when the polls run out, and the printer's code on an error reply (ERROR_REPLY_HEAD). State
     * is always set to 4 before throwing.
     */
    @Override
    public boolean waitForPage() {
        // The counter is a field but is reset on each call, so empty reads never carry over from
        // an earlier wait.
        emptyReads = 0;
        for (int i = 0; i < 300; i++) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (bytes == null) {
                state.set(4);
                throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
            }
            // an all-zero reply counts as an empty read
            if (Arrays.equals(bytes, new byte[bytes.length])) {
                if (++emptyReads == 5) {
                    state.set(4);
                    throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
                }
                // continue skips the 100 ms sleep below, so an empty read is retried at once while
                // still using up one of the 300 polls.
                continue;
            } else {
                emptyReads = 0;
            }
            // Checked before the reply is parsed, so once the state is 2 or 3 a reply that holds a
            // page number is ignored and the method returns false.
            if (state.get() == 3 || state.get() == 2) {
                return false;
            }
            int offset = findIndex(bytes, Command.ERROR_REPLY_HEAD);
            if (offset != -1) {
                if (bytes[offset] == Command.HEAD
                        && bytes[offset + 1] == Command.HEAD
                        && bytes[offset + 2] == Command.ERROR_REPLY_HEAD[2]) {
                    state.set(4);
                    // The code is byte offset+4 shifted left by 8; a reply too short to hold that
                    // byte is reported as NO_REPLY instead.
                    if (offset + 4 < bytes.length) {
                        throw new JCPrinter.PrinterException(bytes[offset + 4] << 8);
                    }
                    throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
                }
            } else {
                offset = findIndex(bytes, Command.PAGE_NUMBER_REPLY_HEAD);
                if (offset != -1) {
                    if (bytes[offset] == Command.HEAD
                            && bytes[offset + 1] == Command.HEAD
                            && bytes[offset + 2] == Command.PAGE_NUMBER_REPLY_HEAD[2]) {
                        // Both page bytes must be present; a shorter reply is ignored and polling
                        // goes on.
                        if (bytes.length >= offset + 6) {
                            // The page number is the byte at offset+4 shifted left by 8, plus
                            // byte2int of the byte at offset+5; for example, a high byte of 0 and
                            // a low byte giving 3 yield page 3.
                            int page = (bytes[offset + 4] << 8) + ByteUtil.byte2int(bytes[offset + 5]);
                            if (page != lastPage) {
                                LogcatSdkLogger.logInfo("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // Several pages can be reported at once: with lastPage 1 and page
                                // 3 the loop runs twice, advancing the task and sending a progress
                                // event each time.
                                int pageNums = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < pageNums; j++) {
                                    pageTask.advance();
                                    OnPrintProgress progress = new OnPrintProgress();
                                    progress.pageIndex = pageTask.getPageIndex();
                                    progress.quantityIndex = pageTask.getQuantityIndex();
                                    notifyProgress(progress);
                                    // Clearing printing when the task finishes makes a later pause
                                    // take the end-job path instead of the cancel path.
                                    if (pageTask.isFinished()) {
                                        printing = false;
                                    }
                                }
                                try {
                                    // wait needs the lock, which printPage holds around this call;
                                    // it gives up the monitor for up to 10 ms so that cancelJob or
                                    // pause can get in.
                                    lock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        state.set(4);
        throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
    }

    public void checkPrintPermission() {
        int result = allowPrintClear("", outputStream, inputStream, callback);
        // Only -1 and -3 stop the job, with error 5632; 0 or any other result lets the page go
        // ahead.
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final void waitForProgressResponse() {
        LogcatSdkLogger.logDebug("B16NewPrintTask", "waitProgressResponse", "begin");
        // The state is checked again on every pass, so a cancel or pause that moves it away from 1
        // ends the loop after the current waitForPage returns.
        while (pageTask != null && !pageTask.isFinished() && state.get() == 1) {
            try {
                waitForPage();
            } catch (JCPrinter.PrinterException pe) {
                // Once a cancel or pause has set cancelRequested, the error is dropped;
                // waitForPage's own throws set the state to 4 first, so the loop condition then
                // ends the wait.
                if (!cancelRequested) {
                    printing = false;
                    throw pe;
                }
            }catch (Exception e) {
                if (!cancelRequested) {
                    printing = false;
                    throw e;
                }
            }
        }
        printing = false;
        LogcatSdkLogger.logDebug("B16NewPrintTask", "waitProgressResponse", "end");
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream){
        LogcatSdkLogger.logDebug("B16NewPrintTask", "cancelJob", " begin");
            // Set before taking the lock, so that errors waitForPage throws from here on are
            // swallowed rather than rethrown.
            cancelRequested = true;
            synchronized (lock) {
            // States 2 and 6 are the ones pause leaves behind; here only the end-job check is
            // sent, and the method returns without calling endJob or marking JobStateHolder
            // cancelled.
            if ((state.get() == 2) || (state.get() == 6)) {
                    DataCheck.checkEndJob((byte) 0x0f, outputStream, inputStream);
                    state.set(3);
                    return true;
                }
            }
            synchronized (lock) {
                // A job in state 1 first gets a cancel command and a 10 ms wait; endJob below then
                // runs for it and for every other state not handled above.
                if (state.get() == 1) {
                    //给未打印任务发送取消
                    DataSend.cancelPrintInstructionSend(outputStream,inputStream);
                    try{
                        lock.wait(10);
                        state.set(3);
                    }catch (Exception e){}
                }
                endJob();
                state.set(3);
            }
        // Reached only on the endJob path; the early return above leaves JobStateHolder unchanged.
        JobStateHolder.getInstance().setCancelled(true);
        LogcatSdkLogger.logDebug("B16NewPrintTask", "cancelJob", " end");

        return true;
    }
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        LogcatSdkLogger.logDebug("B16NewPrintTask", "pause", "begin, state:"+state.get());
        // After an error (state 4) the pause sets state 2 and sends only the end-job check;
        // failures are ignored and the pause is still reported, leaving the state at 2 rather than
        // 6.
        if (state.get() == 4) {
            synchronized (lock) {
                try {
                state.set(2);
                DataCheck.checkEndJob((byte) 0x0f, outputStream, inputStream);
                } catch (Exception e){}
            }
            JobStateHolder.getInstance().setCancelled(true);
            callback.sdkCallback(new OnPrintPause(true));
            return;
        }
        synchronized (lock) {
            if (state.get() == 1) {
                // Set so that the cancel or end-job command sent next does not make the waiting
                // loop rethrow an error.
                cancelRequested = true;
                if (!printing) {
                    try {
                        //未等页码时暂停直接发送总结束
                        LogcatSdkLogger.logDebug("B16NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                            state.set(2);
                            DataCheck.checkEndJob((byte) 0x0f, outputStream, inputStream);
                    } catch (Exception e){
                        // As on the cancel path: error 1280 is reported instead of the pause.
                        if (e instanceof JCPrinter.PrinterException
                                && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                            handleError((JCPrinter.PrinterException) e);
                            return;
                        }
                    }
                } else {
                    try {
                        // A cancel is sent while a page is in progress; error 1280 ends the pause
                        // through handleError with no pause callback, while any other error is
                        // ignored and endJob still runs.
                        DataSend.cancelPrintInstructionSend(outputStream,inputStream);
                    } catch (Exception e) {
                        LogcatSdkLogger.logInfo("B16NewPrintTask", "pause", "取消异常cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {
                                handleError((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try{
                        lock.wait(10);
                    }catch (Exception e){
                    }
                    try {
                        // The state is 2 while endJob runs and 6 after it; if endJob fails with a
                        // code other than 1280, the line after this block still sets 6.
                        state.set(2);
                        endJob();
                        state.set(6);
                    }catch (Exception e) {
                        LogcatSdkLogger.logInfo("B16NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException)e).errorCode == 1280) {
                                handleError((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                }
            }
            // Reached in every state except 4, unless a 1280 error returned early, so a pause in
            // state 0, 2, 3 or 6 also ends in 6 and still reports the pause.
            state.set(6);
        }// end lock
        JobStateHolder.getInstance().setCancelled(true);

        callback.sdkCallback(new OnPrintPause(true));
        LogcatSdkLogger.logDebug("B16NewPrintTask", "pause", "end, state:"+state.get());
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Clearing the flag means errors during the resumed job are rethrown again instead of
        // swallowed.
        cancelRequested = false;
        super.resume(inputStream, outputStream);
    }

    @Override
    public void addPage(PageInfo pageInfo) {
        super.addPage(pageInfo);
    }

    @Override
    public int[] computeMargins(int scaleMode, int sliceType, double width, double height) {
                // Only sliceType feeds the trim. A positive value is applied to both indices
                // 1 and 3; otherwise all margins are zero.
                int value = BitmapFileUtils.getTrimming(sliceType, (int)width, (int)height,  BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getDpi());
                if (value > 0) {
                    return new int[] {0, value, 0, value};
                }
        return new int[] {0, 0, 0, 0};
    }
}
