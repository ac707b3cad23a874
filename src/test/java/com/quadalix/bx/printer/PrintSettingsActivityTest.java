/*
 * Robolectric tests of the print settings screen, using PrinterTestBase helpers to start
 * activities, click views, choose sheet options, read toasts and dialogs, and drive the fake
 * printer. They seed PrintSettingsStore, read the six value rows back as one "|"-joined string,
 * and check that edits are held on screen until Apply, dropped on close or scrim, and used unsaved
 * by a test print.
 */
package com.quadalix.bx.printer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadalix.bx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The print settings sheet (G). */
@RunWith(RobolectricTestRunner.class)
public class PrintSettingsActivityTest extends PrinterTestBase {

    /** Mode, label type, density, paper size, material and orientation as shown. */
    static String shown(Activity a) {
        // Joined in this fixed order so one string comparison covers all six rows.
        return String.join("|", text(a, R.id.tv_mode), text(a, R.id.tv_label), text(a, R.id.tv_density),
                text(a, R.id.tv_paper_size), text(a, R.id.tv_material), text(a, R.id.tv_orientation));
    }

    static SeekBar density(Activity a) {
        return a.findViewById(R.id.sb_density);
    }

    static void size(Dialog d, String width, String height) {
        ((EditText) d.findViewById(R.id.et_width)).setText(width);
        ((EditText) d.findViewById(R.id.et_height)).setText(height);
        // Pressing OK runs the validation; refused input leaves the dialog open and only raises a
        // toast.
        d.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void g1ShowsTheStoredSettings() {
        PrintSettingsStore.setMode(app, 2);
        PrintSettingsStore.setLabelType(app, 3);
        // Density 5 appears as text "5" but as SeekBar progress 4: the bar is density minus one,
        // as progress 0 later shows "1".
        PrintSettingsStore.setDensity(app, 5);
        PrintSettingsStore.setPaperWidth(app, 60f);
        // Whole widths show without a decimal ("60") while 40.5 keeps it.
        PrintSettingsStore.setPaperHeight(app, 40.5f);
        PrintSettingsStore.setMaterial(app, 3);
        PrintSettingsStore.setOrientation(app, 1);
        PrintSettingsActivity a = start(PrintSettingsActivity.class);
        assertEquals("热转印|连续纸|5|60 x 40.5 mm|PET|横向", shown(a));
        assertEquals(4, density(a).getProgress());
    }

    @Test
    public void g2EditsThroughSheetsSeekBarAndSizeDialogThenApplySavesAll() {
        PrintSettingsActivity a = start(PrintSettingsActivity.class);
        // Defaults when nothing is stored: density 3 and a 50 x 80 mm page.
        assertEquals("热敏|间隙纸|3|50 x 80 mm|热敏纸|纵向", shown(a));
        click(a, R.id.row_mode);
        // The option list's parent is the sheet; child 0 holds the title and child 1 is hidden for
        // this sheet.
        ViewGroup sheet = (ViewGroup) dialog().findViewById(R.id.ll_options).getParent();
        assertEquals("打印模式", ((TextView) sheet.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, sheet.getChildAt(1).getVisibility());
        pick(1);
        click(a, R.id.row_label);
        pick(1);
        click(a, R.id.row_material);
        pick(3);
        click(a, R.id.row_orientation);
        pick(1);
        density(a).setProgress(0);

        click(a, R.id.row_paper_size);
        Dialog d = dialog();
        // Each row gives width, height and the expected toast: empty input, an unparsable ".",
        // width 0 or 201 outside 1–200, and height 501 outside 1–500.
        String[][] refused = {{"", "30", "请输入宽和高"}, {".", "30", "数值不合法"}, {"0", "30", "宽度范围 1-200 mm"},
                {"201", "30", "宽度范围 1-200 mm"}, {"40", "501", "高度范围 1-500 mm"}};
        for (String[] r : refused) {
            size(d, r[0], r[1]);
            assertEquals(r[2], toast());
            assertTrue(d.isShowing());
        }
        // 40 x 30 passes both ranges, so the dialog closes and the row updates.
        size(d, "40", "30");
        assertFalse(d.isShowing());
        assertEquals("热转印|黑标纸|1|40 x 30 mm|合成纸|横向", shown(a));

        // Apply saves every edit and finishes; a fresh screen reading the store shows the same six
        // values.
        click(a, R.id.btn_apply);
        assertTrue(a.isFinishing());
        assertEquals("热转印|黑标纸|1|40 x 30 mm|合成纸|横向", shown(start(PrintSettingsActivity.class)));
    }

    @Test
    public void g3CloseAndScrimDropTheEdits() {
        // Both the close icon and the scrim are tried, each on a fresh screen.
        for (int id : new int[]{R.id.iv_close, R.id.ps_scrim}) {
            PrintSettingsActivity a = start(PrintSettingsActivity.class);
            density(a).setProgress(4);
            click(a, id);
            assertTrue(a.isFinishing());
            // The edited density of 5 was not saved; the store still holds the default 3.
            assertEquals(3, PrintSettingsStore.getDensity(app));
        }
    }

    @Test
    public void g4TestPrintUsesTheUnsavedSettingsAfterConfirming() throws Exception {
        PrintSettingsActivity a = start(PrintSettingsActivity.class);
        // Without a link only a toast appears and no confirmation dialog opens.
        click(a, R.id.btn_test_print);
        assertEquals("请先连接打印机", toast());
        assertNull(dialog());
        connect();
        density(a).setProgress(4);
        click(a, R.id.row_label);
        pick(1);
        click(a, R.id.btn_test_print);
        dialog().findViewById(R.id.btn_ok).performClick();
        await(() -> "打印完成".equals(toast()));
        assertEquals(1, rig.printer.pages.size());
        // Progress 4 reaches the printer as density 5, and the label option picked at index 1 as
        // label type 2, though nothing was applied.
        assertEquals(5, rig.printer.density);
        assertEquals(2, rig.printer.labelType);
        assertEquals(3, PrintSettingsStore.getDensity(app));
    }
}
