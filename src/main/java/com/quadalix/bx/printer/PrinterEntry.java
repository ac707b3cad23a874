/*
 * Provides two static entry points to the printer module: init forwards the Application to
 * BxPrinterHelper, and attachFloatingButton builds a pill-shaped text button in code and adds it
 * to the activity's content frame. Sizes are converted from dp using the display density. The
 * background uses the brand colour resource, or a fixed colour if that lookup fails.
 */
package com.quadalix.bx.printer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quadalix.bx.R;

/**
 * 打印机模块对外入口。
 */
public final class PrinterEntry {
    /**
     * Static-only holder; it cannot be instantiated.
     */
    private PrinterEntry() {}

    public static void init(Application app) {
        BxPrinterHelper.init(app);
    }

    /**
     * 在 Activity 的 {@code findViewById(android.R.id.content)} 上叠加一个
     * 右下角的打印机入口按钮。已连接时点击打开详情页；未连接时打开连接面板。
     */
    public static void attachFloatingButton(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Nothing is added when the content view cannot be found.
        if (root == null) return;

        TextView btn = new TextView(activity);
        btn.setText("打印机");
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setGravity(android.view.Gravity.CENTER);
        int pad = dp(activity, 12);
        int vpad = dp(activity, 8);
        btn.setPadding(pad, vpad, pad, vpad);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(brandColor(activity));
        bg.setCornerRadius(dp(activity, 22));
        btn.setBackground(bg);
        btn.setElevation(dp(activity, 4));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom-end corner. On a density-3 screen the margins are 48 px from the
        // right edge and 288 px from the bottom.
        lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
        lp.rightMargin = dp(activity, 16);
        lp.bottomMargin = dp(activity, 96);
        btn.setLayoutParams(lp);

        btn.setOnClickListener(v -> {
            Intent intent;
            // The connection state is read at tap time, not when the button is attached, so one
            // button serves both states.
            if (BxPrinterHelper.isConnected()) {
                intent = new Intent(activity, PrinterInfoActivity.class);
                String addr = BxPrinterHelper.connectedAddress();
                if (addr != null) intent.putExtra("address", addr);
            } else {
                intent = new Intent(activity, PrinterConnectActivity.class);
            }
            activity.startActivity(intent);
        });

        // Each call adds another button, so attaching twice to the same activity gives two
        // overlapping buttons.
        root.addView(btn);
    }

    /**
     * Returns a fixed hex colour when the brand colour resource cannot be resolved.
     */
    private static int brandColor(Activity activity) {
        try {
            return ContextCompat.getColor(activity, R.color.brand);
        } catch (Throwable t) {
            return Color.parseColor("#4ECDC4");
        }
    }

    /**
     * The cast truncates toward zero: 12 dp at density 2.625 gives 31.5, which becomes 31 px.
     */
    private static int dp(Activity activity, int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }
}
