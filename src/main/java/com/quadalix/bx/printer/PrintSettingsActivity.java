/*
 * Shows the print settings sheet. On create it loads each setting from PrintSettingsStore into
 * fields. Edits change only those fields and the matching text rows, and the apply button writes
 * all seven back and closes. Each enumerated setting keeps a label array and a value array in
 * step: indexOf maps a stored value to its position for display and for the preselected row in
 * showChoice, and the picked position maps back to a value. The test print draws a bitmap at the
 * unsaved paper size and sends it with the unsaved density, label type and mode through
 * BxPrinterHelper on a worker thread, posting result toasts back to the main looper.
 */
package com.quadalix.bx.printer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadalix.bx.R;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打印设置页（底部 Sheet 风格）。
 * 字段：
 * - 打印模式（热敏 / 热转印）
 * - 标签类型（间隙 / 黑标 / 连续）
 * - 浓度（1-5）
 * - 出纸尺寸（自定义 mm）
 * - 纸张材质（热敏 / 铜版 / PET / 合成）
 * - 出纸方向（纵向 / 横向）
 *
 * 保存：本地 SharedPreferences（{@link PrintSettingsStore}）。
 */
public class PrintSettingsActivity extends AppCompatActivity {

    /* ---- 模式 / 标签类型 / 材质 / 方向 选项数据 ---- */

    private static final String[] MODE_LABELS = {"热敏", "热转印"};
    /**
     * These values are what the store holds and the print job receives. Each value array stays
     * index-aligned with the label array above it, so a new option must go into both at the same
     * position.
     */
    private static final int[] MODE_VALUES = {1, 2};

    private static final String[] LABEL_LABELS = {"间隙纸", "黑标纸", "连续纸"};
    private static final int[] LABEL_VALUES = {1, 2, 3};

    private static final String[] MATERIAL_LABELS = {"热敏纸", "铜版纸", "PET", "合成纸"};
    /**
     * Material values match the store's MATERIAL_ constants 1 to 4.
     */
    private static final int[] MATERIAL_VALUES = {1, 2, 3, 4};

    private static final String[] ORIENTATION_LABELS = {"纵向", "横向"};
    /**
     * Orientation values match PrintSettingsStore.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE.
     */
    private static final int[] ORIENTATION_VALUES = {0, 1};

    /* ---- 视图引用 ---- */

    private TextView tvMode, tvLabel, tvDensity, tvPaperSize, tvMaterial, tvOrientation;
    /**
     * Bar progress is density minus one.
     */
    private SeekBar sbDensity;

    /* ---- 临时编辑值（点"保存"才落库） ---- */
    private int mode;
    private int labelType;
    private int density;
    /**
     * Paper size in millimetres. The dialog accepts only values above 0 up to 200 wide and 500
     * high.
     */
    private float paperW;
    private float paperH;
    private int material;
    private int orientation;

    /**
     * Lets print callbacks post toasts onto the main thread whatever thread they run on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_settings);

        if (getWindow() != null) {
            // 窗口铺满整个屏幕，背景压暗
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setDimAmount(0.35f);
        }

        // 主卡片高度铺到屏幕 90%
        View sheet = findViewById(R.id.ps_sheet);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        // A 2000 px tall display, for example, gives an 1800 px sheet.
        lp.height = (int) (dm.heightPixels * 0.90f);
        sheet.setLayoutParams(lp);

        tvMode = findViewById(R.id.tv_mode);
        tvLabel = findViewById(R.id.tv_label);
        tvDensity = findViewById(R.id.tv_density);
        tvPaperSize = findViewById(R.id.tv_paper_size);
        tvMaterial = findViewById(R.id.tv_material);
        tvOrientation = findViewById(R.id.tv_orientation);
        sbDensity = findViewById(R.id.sb_density);

        // 载入持久化值
        mode = PrintSettingsStore.getMode(this);
        labelType = PrintSettingsStore.getLabelType(this);
        density = PrintSettingsStore.getDensity(this);
        paperW = PrintSettingsStore.getPaperWidth(this);
        paperH = PrintSettingsStore.getPaperHeight(this);
        material = PrintSettingsStore.getMaterial(this);
        orientation = PrintSettingsStore.getOrientation(this);

        // Each row is refreshed after loading so it shows the stored choice. A value missing from
        // its array shows the first label, because indexOf falls back to 0.
        refreshMode();
        refreshLabel();
        refreshDensity();
        refreshPaperSize();
        refreshMaterial();
        refreshOrientation();

        // 浓度 SeekBar：进度 0 对应浓度 1
        sbDensity.setProgress(density - 1);
        sbDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Every drag updates both the field and its text, so the saved density always
                // matches the bar.
                density = progress + 1;
                tvDensity.setText(String.valueOf(density));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        findViewById(R.id.iv_close).setOnClickListener(v -> finish());
        // 点背景 scrim 也直接关闭，不需要找到按钮
        findViewById(R.id.ps_scrim).setOnClickListener(v -> finish());

        // Each row opens the shared choice dialog with the current value preselected. The callback
        // only sets the field and refreshes that row; nothing is persisted until apply.
        findViewById(R.id.row_mode).setOnClickListener(v ->
                showChoice("打印模式", MODE_LABELS, indexOf(MODE_VALUES, mode), idx -> {
                    mode = MODE_VALUES[idx]; refreshMode();
                }));
        findViewById(R.id.row_label).setOnClickListener(v ->
                showChoice("标签类型", LABEL_LABELS, indexOf(LABEL_VALUES, labelType), idx -> {
                    labelType = LABEL_VALUES[idx]; refreshLabel();
                }));
        findViewById(R.id.row_paper_size).setOnClickListener(v -> showPaperSizeDialog());
        findViewById(R.id.row_material).setOnClickListener(v ->
                showChoice("纸张材质", MATERIAL_LABELS, indexOf(MATERIAL_VALUES, material), idx -> {
                    material = MATERIAL_VALUES[idx]; refreshMaterial();
                }));
        findViewById(R.id.row_orientation).setOnClickListener(v ->
                showChoice("出纸方向", ORIENTATION_LABELS,
                        indexOf(ORIENTATION_VALUES, orientation), idx -> {
                    orientation = ORIENTATION_VALUES[idx]; refreshOrientation();
                }));

        // 保存
        findViewById(R.id.btn_apply).setOnClickListener(v -> {
            // All seven fields are written even if unchanged. SharedPreferences apply writes
            // asynchronously, so finish does not wait for disk.
            PrintSettingsStore.setMode(this, mode);
            PrintSettingsStore.setLabelType(this, labelType);
            PrintSettingsStore.setDensity(this, density);
            PrintSettingsStore.setPaperWidth(this, paperW);
            PrintSettingsStore.setPaperHeight(this, paperH);
            PrintSettingsStore.setMaterial(this, material);
            PrintSettingsStore.setOrientation(this, orientation);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            finish();
        });

        // 测试打印：弹二次确认 → 按当前设置打印 1 张合成图
        findViewById(R.id.btn_test_print).setOnClickListener(v -> doTestPrint());
    }

    /* ============================= 测试打印 ============================= */

    private void doTestPrint() {
        // Without a connection nothing is drawn or sent.
        if (!BxPrinterHelper.isConnected()) {
            Toast.makeText(this, "请先连接打印机", Toast.LENGTH_SHORT).show();
            return;
        }
        // runTestPrint is passed as the action for the confirm button of this dialog.
        BxDialogs.showConfirm(this,
                "打印测试页",
                "将按当前设置打印一张测试标签，是否继续？",
                "取消", "打印", this::runTestPrint);
    }

    /** 简化测试打印：把测试内容画成一张位图（每毫米 8 像素），直接走 printBitmap */
    private void runTestPrint() {
        // The fields are copied to locals before the thread starts, so edits made in the sheet
        // afterwards do not change a job already started.
        final float pageW = paperW;
        final float pageH = paperH;
        final int darkness = density;
        final int labelType = this.labelType;
        final int modeFinal = mode;
        // At 8 px per mm the default 50 x 80 mm becomes 400 x 640 px. Math.max keeps each side at
        // least 1 px, because a side under 1/8 mm would truncate to 0, and Bitmap.createBitmap
        // rejects that.
        Bitmap test = createTestBitmap(Math.max(1, (int) (pageW * 8)), Math.max(1, (int) (pageH * 8)));
        List<Bitmap> single = new ArrayList<>();
        single.add(test);
        Toast.makeText(this, "正在打印…", Toast.LENGTH_SHORT).show();
        // The job runs on a named worker thread so the SDK calls do not block the UI thread.
        // Passing qty 1 requests one copy of the single page.
        new Thread(() -> printBitmap(1, darkness, labelType, modeFinal, single, pageW, pageH),
                "printer-test-print").start();
    }


    /**
     * Text sizes scale with width and baselines with height, so the layout keeps its proportions
     * on any label. At 400 x 640 px the sizes are 44, 28 and 20 px, with baselines at 224, 352 and
     * about 499 px.
     */
    private Bitmap createTestBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(width * 0.11f);
        p.setFakeBoldText(true);
        c.drawText("示例品牌", width / 2f, height * 0.35f, p);
        p.setTextSize(width * 0.07f);
        p.setFakeBoldText(false);
        c.drawText("打印测试页", width / 2f, height * 0.55f, p);
        p.setTextSize(width * 0.05f);
        p.setColor(Color.DKGRAY);
        // The timestamp line makes each test print distinguishable from the last.
        c.drawText(String.valueOf(System.currentTimeMillis()), width / 2f, height * 0.78f, p);
        return bmp;
    }

    /** 用一个简化的打印回调把 bitmap 列表发到打印机 */
    private void printBitmap(int qty, int density, int labelTypeV, int modeV,
                              List<Bitmap> bitmaps, float pageW, float pageH) {
        try {
            // The total is pages times copies (1 x 1 for the test page) and is declared before the
            // job starts.
            final int total = bitmaps.size() * qty;
            BxPrinterHelper.api().setTotalPrintQuantity(total);
            // A single-element array lets the anonymous callback advance the next-page index.
            final int[] cursor = {0};
            BxPrinterHelper.api().startPrintJob(
                    density, labelTypeV, modeV,
                    new PrintCallback() {
                        @Override public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> map) {
                            // The job counts as finished when progress reports the last page and
                            // the last copy. A failing endPrintJob is swallowed so the completion
                            // toast still appears.
                            if (pageIndex == bitmaps.size() && quantityIndex == qty) {
                                try { BxPrinterHelper.api().endPrintJob(); }
                                catch (Throwable ignored) {}
                                mainHandler.post(() -> Toast.makeText(PrintSettingsActivity.this,
                                        "打印完成", Toast.LENGTH_SHORT).show());
                            }
                        }
                        @Override public void onBufferFree(int pageIndex, int total) {
                            // Each free-buffer signal commits the next bitmap once, and signals
                            // arriving after the list is used up are ignored.
                            if (cursor[0] >= bitmaps.size()) return;
                            BxPrinterHelper.api().commitImageData(
                                    0, bitmaps.get(cursor[0]++),
                                    pageW, pageH, qty, 0, 0, 0, 0, "");
                        }
                        // Only this overload reaches the user; the other error, pause, resume and
                        // cancel callbacks do nothing.
                        @Override public void onError(int errorCode, int pageIndex) {
                            mainHandler.post(() -> Toast.makeText(PrintSettingsActivity.this,
                                    "打印失败: err=" + errorCode, Toast.LENGTH_LONG).show());
                        }
                        @Override public void onError(int errorCode) {}
                        @Override public void onPause(boolean b) {}
                        @Override public void onPausing() {}
                        @Override public void onResume(boolean b) {}
                        @Override public void onCancelJob(boolean b) {}
                    });
        } catch (Throwable t) {
            // Catches anything thrown while setting the quantity or starting the job, including
            // SDK errors, and reports its message on the main thread.
            mainHandler.post(() -> Toast.makeText(PrintSettingsActivity.this,
                    "打印异常: " + t.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /* ---- 显示刷新 ---- */

    private void refreshMode() {
        // Each refresh maps the field's value back to its label; an unknown value shows the first
        // label.
        tvMode.setText(MODE_LABELS[indexOf(MODE_VALUES, mode)]);
    }

    private void refreshLabel() {
        tvLabel.setText(LABEL_LABELS[indexOf(LABEL_VALUES, labelType)]);
    }

    private void refreshDensity() {
        tvDensity.setText(String.valueOf(density));
    }

    private void refreshPaperSize() {
        tvPaperSize.setText(formatMm(paperW) + " x " + formatMm(paperH) + " mm");
    }

    private void refreshMaterial() {
        tvMaterial.setText(MATERIAL_LABELS[indexOf(MATERIAL_VALUES, material)]);
    }

    private void refreshOrientation() {
        tvOrientation.setText(ORIENTATION_LABELS[indexOf(ORIENTATION_VALUES, orientation)]);
    }

    private static String formatMm(float v) {
        // Whole numbers print without a decimal point, and others are rounded to one place: 50.0
        // gives "50", 50.25 gives "50.3".
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(Math.round(v * 10f) / 10f);
    }

    /**
     * Linear search over the small value arrays. It returns 0 when v is absent, so callers always
     * get a valid index into the paired label array.
     */
    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return 0;
    }

    /* ============================= 弹窗 ============================= */

    /** 复用 bx_dialog_choice.xml 的列表选择弹窗。 */
    private interface OnPicked { void picked(int index); }

    /**
     * Builds a bottom dialog with one row per label and the checkmark shown only on currentIndex.
     * Tapping a row dismisses the dialog first, then passes the row's index to cb; cancel only
     * dismisses.
     */
    private void showChoice(String title, String[] labels, int currentIndex, OnPicked cb) {
        Dialog dlg = new Dialog(this, R.style.BxDialog_BottomSheet);
        View view = LayoutInflater.from(this).inflate(R.layout.bx_dialog_choice, null);
        dlg.setContentView(view);

        // The title and subtitle are found by position as the first two children of the inflated
        // root, so bx_dialog_choice must keep that order.
        TextView titleView = (TextView) ((ViewGroup) view).getChildAt(0);
        if (titleView != null) titleView.setText(title);
        // 副标题不需要：隐藏第二个子视图
        View body = ((ViewGroup) view).getChildAt(1);
        if (body != null) body.setVisibility(View.GONE);

        LinearLayout options = view.findViewById(R.id.ll_options);
        for (int i = 0; i < labels.length; i++) {
            View item = LayoutInflater.from(this).inflate(R.layout.bx_choice_item, options, false);
            TextView tv = item.findViewById(R.id.tv_label);
            ImageView iv = item.findViewById(R.id.iv_check);
            tv.setText(labels[i]);
            boolean selected = i == currentIndex;
            item.setSelected(selected);
            // INVISIBLE rather than GONE keeps the check's space, so labels line up whether or not
            // they are selected.
            iv.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // Copied to an effectively final local so the click lambda captures this row's index.
            int idx = i;
            item.setOnClickListener(v -> {
                dlg.dismiss();
                cb.picked(idx);
            });
            options.addView(item);
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dlg.dismiss());

        // The dialog is full width and content height, anchored to the bottom with a 40% dim.
        if (dlg.getWindow() != null) {
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.dimAmount = 0.40f;
            dlg.getWindow().setAttributes(lp);
        }
        dlg.show();
    }

    /** 自定义纸张尺寸：宽 + 高 输入框弹窗，居中显示（不占满屏）。 */
    private void showPaperSizeDialog() {
        Dialog dlg = new Dialog(this, R.style.BxDialog_Center);
        View view = LayoutInflater.from(this).inflate(R.layout.bx_dialog_paper_size, null);
        dlg.setContentView(view);

        EditText etW = view.findViewById(R.id.et_width);
        EditText etH = view.findViewById(R.id.et_height);
        etW.setText(formatMm(paperW));
        etH.setText(formatMm(paperH));
        // Puts the cursor at the end of the width text so typing appends to it.
        etW.setSelection(etW.getText().length());

        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dlg.dismiss());
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // A null text is treated as empty, so either box left blank hits the toast below.
            String sw = etW.getText() == null ? "" : etW.getText().toString().trim();
            String sh = etH.getText() == null ? "" : etH.getText().toString().trim();
            if (TextUtils.isEmpty(sw) || TextUtils.isEmpty(sh)) {
                Toast.makeText(this, "请输入宽和高", Toast.LENGTH_SHORT).show();
                return;
            }
            float w, h;
            try {
                w = Float.parseFloat(sw);
                h = Float.parseFloat(sh);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "数值不合法", Toast.LENGTH_SHORT).show();
                return;
            }
            // These bounds match the store's read checks, so any size accepted here survives a
            // reload instead of falling back to the default.
            if (w <= 0 || w > 200) {
                Toast.makeText(this, "宽度范围 1-200 mm", Toast.LENGTH_SHORT).show();
                return;
            }
            if (h <= 0 || h > 500) {
                Toast.makeText(this, "高度范围 1-500 mm", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only updates the fields and the row text; the store is written on apply.
            paperW = w;
            paperH = h;
            refreshPaperSize();
            dlg.dismiss();
        });

        if (dlg.getWindow() != null) {
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            // The width is 86% of the screen, so a 1080 px wide screen gives 928 px.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.40f;
            dlg.getWindow().setAttributes(lp);
            // Asks for the soft keyboard to be shown when the dialog's window appears.
            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dlg.show();
    }
}
