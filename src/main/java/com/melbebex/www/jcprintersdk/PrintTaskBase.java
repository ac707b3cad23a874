package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stream-printer engine: job start, then per page render (computeMargins → getTrimmingRegion
 * → 1-bit rows), page start, page size, rows, page end, and the page-number replies that report
 * each printed copy; job end. Every step runs under lock.
 */
public abstract class PrintTaskBase implements PrintTask {
    /** Job state: 0 no job open, 1 printing, 2 stopping, 3 cancelled, 4 failed, 6 paused. */
    public final AtomicInteger threadState = new AtomicInteger(0);
    public final Object lock = new Object();
    public GlobalCallback callback;
    public InputStream inputStream;
    public OutputStream outputStream;
    public DeviceAdapter mDeviceAdapter;
    public final CommandContext commandContext = new CommandContext();
    public boolean is_rotate;
    public PageInfo pageInfo;
    public PagePrintTask pageTask;
    /** Printed page count the printer last reported in this job. */
    public int lastPage;
    /** Empty page-number replies in a row. */
    public int emptyReads;

    public abstract float getDpi();

    /** Print-head width in dots. */
    public abstract int getWidth();

    /** Millimetres to dots, rounded. */
    public int mm2Pix(double mm) {
        return (int) Math.round(mm * getDpi());
    }

    /** {top, left, bottom, right} dots cut from the page: here only what overhangs the head, from both sides. */
    public int[] getTrimmingRegion(int scaleMode, int sliceType, double bitmapWidth, double bitmapHeight) {
        int t = BitmapFileUtils.getTrimming(sliceType, (int) bitmapWidth, (int) bitmapHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getWidth());
        return new int[]{0, t, 0, t};
    }

    /** The region cut from a page printed in mode scaleMode, rotated by sliceType degrees. */
    public int[] computeMargins(int scaleMode, int sliceType, double width, double height) {
        return getTrimmingRegion(scaleMode, sliceType, width, height);
    }

    @Override
    public void setTotalQuantityOfPrints(int n) {
        commandContext.totalQuantity = n;
    }

    @Override
    public void startJob(GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        synchronized (lock) {
            this.callback = callback;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            pageTask = null;
            threadState.set(0);
            DataProcess.setIgnoredErrors(new byte[0]);
        }
    }

    /** Opens the job on the printer; state 1 from here. */
    public void startJob() {
        if (DataSend.printStartInstructionSend(commandContext, outputStream, inputStream) != 0) {
            throw new JCPrinter.PrinterException(5633);
        }
        threadState.set(1);
    }

    @Override
    public void commitData(PagePrintTask record, String filePath, String charSet) {
        pageTask = record;
        printPage();
    }

    /** Prints pageTask with all its copies; a failure leaves state 4 and goes to handleError. */
    public void printPage() {
        try {
            synchronized (lock) {
                emptyReads = 0;
                if (threadState.get() == 0) {
                    lastPage = 0;
                    startJob();
                }
                if (threadState.get() == 1) {
                    TimedDataWriter writer = TimedDataWriter.getInstance();
                    if (writer.allowPrintClear("", outputStream, inputStream, callback) != 0) {
                        throw new JCPrinter.PrinterException(5632);
                    }
                    prepareRender();
                    addPage(pageInfo);
                    sendPageInfo(pageInfo);
                    writePacket(pageTask.packetData);
                    completePage();
                    while (pageTask != null && !pageTask.isFinished() && threadState.get() == 1) {
                        waitForPage();
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            threadState.set(4);
            handleError(e);
        }
    }

    /** Renders pageTask's bitmap into pageInfo and its row packets, for the copies still to print. */
    public void prepareRender() {
        Bitmap bitmap = (Bitmap) pageTask.content;
        int rotate = pageTask.rotate;
        is_rotate = rotate == 90 || rotate == 270;
        int[] region = computeMargins(commandContext.mode, rotate, bitmap.getWidth(), bitmap.getHeight());
        byte[][] rows = BitmapFileUtils.toRows(bitmap, rotate, region);
        int across = is_rotate ? bitmap.getHeight() : bitmap.getWidth();
        pageInfo = new PageInfo(commandContext.labelType, Math.max(0, across - region[1] - region[3]));
        commandContext.rows = rows.length;
        commandContext.copies = pageTask.quantity - pageTask.getQuantityIndex();
        pageTask.packetData = DataProcess.rowPackets(rows);
    }

    public void addPage(PageInfo pageInfo) {
        if (isPageStartSupported()) {
            startPage();
        }
    }

    /** Whether this printer wants a page-start command before each page. */
    public boolean isPageStartSupported() {
        return false;
    }

    public void startPage() {
        if (DataSend.printPageStartInstructionSend(is_rotate, commandContext, 0, mDeviceAdapter) != 0) {
            threadState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    public void sendPageInfo(PageInfo pageInfo) {
        setPageSize(pageInfo);
    }

    public void setPageSize(PageInfo info) {
        if (DataSend.sendPageSize(info.gap, info.length, is_rotate, commandContext, mDeviceAdapter) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /** Sends the packets through the timed writer, one write and its pause each. */
    public void writePacket(List<PageInfo.PacketData> packets) {
        TimedDataWriter writer = TimedDataWriter.getInstance();
        synchronized (writer) {
            writer.outputStream = outputStream;
            for (PageInfo.PacketData packet : packets) {
                writer.writePacket(packet);
            }
        }
    }

    public void completePage() {
        if (DataSend.printPageEndInstructionSend(outputStream, inputStream) != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * Polls the printed page count (up to 300 times, 100 ms apart while it stays) and reports one
     * progress per newly printed copy. Throws the printer's error, or 5644 when the printer does
     * not answer or the polls run out.
     */
    public boolean waitForPage() {
        for (int i = 0; i < 300; i++) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (bytes == null) {
                throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
            }
            if (bytes.length == 0) {
                if (++emptyReads == 5) {
                    throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
                }
                continue;
            }
            emptyReads = 0;
            if (findIndex(bytes, Command.ERROR_REPLY_HEAD) == 0) {
                throw new JCPrinter.PrinterException(DataProcess.errorCode(bytes));
            }
            byte[] data = DataProcess.dataOf(bytes);
            int page = data.length < 2 ? lastPage : ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            if (page > lastPage) {
                for (; lastPage < page; lastPage++) {
                    pageTask.advance();
                    OnPrintProgress progress = new OnPrintProgress();
                    progress.pageIndex = pageTask.getPageIndex();
                    progress.quantityIndex = pageTask.getQuantityIndex();
                    notifyProgress(progress);
                }
                return true;
            }
            SystemClock.sleep(100);
        }
        throw new JCPrinter.PrinterException(DataSend.NO_REPLY);
    }

    /** Index of pattern in bytes, or -1. */
    public int findIndex(byte[] bytes, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= bytes.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public void notifyProgress(OnPrintProgress progress) {
        callback.sdkCallback(progress);
    }

    public void handleError(JCPrinter.PrinterException e) {
        callback.sdkCallback(e);
    }

    /** Closes the job on the printer; true when it acknowledged. */
    public boolean endJob() {
        return DataCheck.checkEndJob(Command.JOB_END, outputStream, inputStream);
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        synchronized (lock) {
            boolean ended = endJob();
            threadState.set(0);
            return ended;
        }
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        synchronized (lock) {
            if (threadState.get() == 1) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
            }
            endJob();
            threadState.set(3);
        }
        JobStateHolder.getInstance().setCancelled(true);
        return true;
    }

    /** Stops printing: the printer drops what is not printed and the job is closed; state 6. */
    public void pause(InputStream inputStream, OutputStream outputStream) {
        synchronized (lock) {
            if (threadState.get() == 1) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                endJob();
            }
            threadState.set(6);
        }
        JobStateHolder.getInstance().setCancelled(true);
        callback.sdkCallback(new OnPrintPause(true));
    }

    /** After a pause, reopens the job and prints the copies of the current page still due. */
    public void resume(InputStream inputStream, OutputStream outputStream) {
        if (threadState.get() != 6 || pageTask == null) {
            return;
        }
        threadState.set(0);
        printPage();
    }

    @Override
    public int getPageIndex() {
        PagePrintTask page = pageTask;
        return page == null ? 0 : page.getPageIndex();
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return pageTask;
    }
}
