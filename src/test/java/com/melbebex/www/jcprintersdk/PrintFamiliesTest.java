/*
 * For each stream-printer model name, connects the SDK over the rig's Bluetooth link, checks which
 * print task that name selected, prints the rig's banded page in two copies and compares what the
 * printer stub received with the expected rows, dot count, copies and density. A TimedDataWriter
 * subclass installed before connecting wraps every packet write, so the test can also prove that
 * each write is one whole frame followed by its computed pause. tearDown must clear that writer
 * and the rig so the next parameter starts from nothing.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.quadalix.bx.stubs.LabelPrinterStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One two-copy print of the 320 x 240 page in mode 2 per stream-printer family. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrintFamiliesTest {
    /**
     * The {0} pattern names each run after the model string in the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> models() {
        // name, task, rows printed (mode 2 margins), dots across (trimmed to the head)
        return Arrays.asList(new Object[][]{
                {"B16-0101", B16NewPrintTask.class, 240, 96},
                {"B3S-0101", B3sPrintTask.class, 192, 320},
                {"B32-0101", PrinterProfile576.class, 192, 320},
                {"B21-0101", PrinterProfile384.class, 232, 320},
                {"B1-0101", PrinterProfile384.class, 232, 320},
                {"D11-0101", PrinterProfile96.class, 240, 96},
                {"K3-0101", LabelProfile384.class, 232, 320},
        });
    }

    private final String name;
    private final Class<?> task;
    private final int rows;
    private final int across;
    private PrinterRig rig;

    public PrintFamiliesTest(String name, Class<?> task, int rows, int across) {
        this.name = name;
        this.task = task;
        this.rows = rows;
        this.across = across;
    }

    @After
    public void tearDown() throws Exception {
        TimedDataWriter.instance = null;
        rig.tearDown();
    }

    @Test
    public void printsThePageWithItsCopies() throws Exception {
        rig = new PrinterRig(name);
        // every write holds one row frame and is followed by the pause its repeat count gives
        List<Boolean> writes = new CopyOnWriteArrayList<>();
        // Installed before connectBluetoothPrinter so the SDK's writes go through it; tearDown
        // nulls it again so later tests get a fresh writer.
        TimedDataWriter.instance = new TimedDataWriter() {
            @Override
            public void writePacket(PageInfo.PacketData packet) {
                long start = SystemClock.uptimeMillis();
                super.writePacket(packet);
                // A write counts as good only when the packet's size equals the byte at index 3
                // plus 7, and super.writePacket took at least calcDelay(packet) milliseconds.
                writes.add(packet.data.length == (packet.data[3] & 0xFF) + 7
                        && SystemClock.uptimeMillis() - start >= calcDelay(packet));
            }
        };
        assertEquals(0, rig.api().connectBluetoothPrinter(PrinterRig.ADDRESS));
        // The model name alone decides the task, so a mismatch here means the name lookup picked
        // another family.
        assertEquals(task, JCPrintApi.d.a.task.getClass());

        PrinterRig.Job job = PrinterRig.print(2);
        PrinterRig.await(() -> job.events.contains("end"));

        // Copy 2 of 2 reports a quantity equal to copies, which makes the Job end the print job
        // and add "end" after both progress events.
        assertEquals(Arrays.asList("progress 1/1", "progress 1/2", "end"), job.events);
        LabelPrinterStub.Page page = rig.printer.pages.get(0);
        assertEquals(1, rig.printer.pages.size());
        assertEquals(rows, page.rows);
        // The page's only black pixels are the 40-row band, so a page trimmed to 96 dots across
        // must carry 40 × 96 = 3840 dots.
        assertEquals(40 * across, page.dots);
        assertEquals(2, page.copies);
        assertEquals(2, rig.printer.copiesPrinted);
        // 3 is the first argument that PrinterRig.print passes to startPrintJob.
        assertEquals(3, rig.printer.density);
        assertFalse(rig.printer.jobOpen);
        assertTrue(writes.size() > 1);
        // Fails if any write was malformed or returned before its pause; requiring more than one
        // write rules out a pass with nothing written.
        assertFalse(writes.contains(false));
    }
}
