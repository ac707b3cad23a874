/*
 * Keeps each print setting as one entry in a private SharedPreferences file reached through the
 * application context. Setters write the value unchanged with apply. Getters return the default
 * whenever the stored value is missing or outside its range, so callers never get an out-of-range
 * setting even if one was written. The ranges are: density 1 to 5, label type 1 to 3, mode 1 or 2,
 * material 1 to 4, orientation 0 or 1, paper width above 0 up to 200 mm, and height above 0 up to
 * 500 mm.
 */
package com.quadalix.bx.printer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 打印设置持久化 —— 内部使用 SharedPreferences。
 */
public final class PrintSettingsStore {

    /**
     * Name of the preferences file; renaming it leaves every saved setting unread and back at its
     * default.
     */
    private static final String SP = "bx_print_settings";
    private static final String KEY_DENSITY      = "density";        // 1-5
    private static final String KEY_LABEL_TYPE   = "label_type";     // 1/2/3
    private static final String KEY_MODE         = "mode";           // 1 热敏 / 2 热转印
    private static final String KEY_PAPER_W      = "paper_w_mm";
    private static final String KEY_PAPER_H      = "paper_h_mm";
    private static final String KEY_MATERIAL     = "material";
    private static final String KEY_ORIENTATION  = "orientation";    // 0 纵 / 1 横

    /* 默认值 */
    public static final int DEFAULT_DENSITY      = 3;
    public static final int DEFAULT_LABEL_TYPE   = 1;
    public static final int DEFAULT_MODE         = 1;
    /**
     * The default paper size is 50 x 80 mm.
     */
    public static final float DEFAULT_PAPER_W    = 50f;
    public static final float DEFAULT_PAPER_H    = 80f;
    public static final int DEFAULT_MATERIAL     = 1;
    public static final int DEFAULT_ORIENTATION  = 0;

    /** 材质 */
    public static final int MATERIAL_THERMAL    = 1;
    public static final int MATERIAL_COATED     = 2;
    public static final int MATERIAL_PET        = 3;
    public static final int MATERIAL_SYNTHETIC  = 4;

    /** 出纸方向 */
    public static final int ORIENTATION_PORTRAIT  = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    private PrintSettingsStore() {}

    /**
     * Uses the application context, so no activity is held. Android caches the preferences object
     * per name, so fetching it on each call returns the same instance.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static int getDensity(Context ctx) {
        int v = sp(ctx).getInt(KEY_DENSITY, DEFAULT_DENSITY);
        // A stored 7 or 0, for example, reads back as 3.
        return (v < 1 || v > 5) ? DEFAULT_DENSITY : v;
    }

    public static void setDensity(Context ctx, int v) {
        // No check here: an out-of-range value is stored as given and only replaced on read.
        sp(ctx).edit().putInt(KEY_DENSITY, v).apply();
    }

    public static int getLabelType(Context ctx) {
        int v = sp(ctx).getInt(KEY_LABEL_TYPE, DEFAULT_LABEL_TYPE);
        return (v < 1 || v > 3) ? DEFAULT_LABEL_TYPE : v;
    }

    public static void setLabelType(Context ctx, int v) {
        sp(ctx).edit().putInt(KEY_LABEL_TYPE, v).apply();
    }

    public static int getMode(Context ctx) {
        int v = sp(ctx).getInt(KEY_MODE, DEFAULT_MODE);
        // Any value other than 1 or 2, such as 0 or 3, reads back as mode 1.
        return (v == 1 || v == 2) ? v : DEFAULT_MODE;
    }

    public static void setMode(Context ctx, int v) {
        sp(ctx).edit().putInt(KEY_MODE, v).apply();
    }

    public static float getPaperWidth(Context ctx) {
        float w = sp(ctx).getFloat(KEY_PAPER_W, DEFAULT_PAPER_W);
        // A stored width of 0 or 250 reads back as 50.
        return (w > 0f && w <= 200f) ? w : DEFAULT_PAPER_W;
    }

    public static void setPaperWidth(Context ctx, float mm) {
        sp(ctx).edit().putFloat(KEY_PAPER_W, mm).apply();
    }

    public static float getPaperHeight(Context ctx) {
        float h = sp(ctx).getFloat(KEY_PAPER_H, DEFAULT_PAPER_H);
        // A stored height of 0 or 600 reads back as 80.
        return (h > 0f && h <= 500f) ? h : DEFAULT_PAPER_H;
    }

    public static void setPaperHeight(Context ctx, float mm) {
        sp(ctx).edit().putFloat(KEY_PAPER_H, mm).apply();
    }

    public static int getMaterial(Context ctx) {
        int v = sp(ctx).getInt(KEY_MATERIAL, DEFAULT_MATERIAL);
        return (v < 1 || v > 4) ? DEFAULT_MATERIAL : v;
    }

    public static void setMaterial(Context ctx, int v) {
        sp(ctx).edit().putInt(KEY_MATERIAL, v).apply();
    }

    public static int getOrientation(Context ctx) {
        int v = sp(ctx).getInt(KEY_ORIENTATION, DEFAULT_ORIENTATION);
        // Only 0 and 1 pass; anything else reads back as portrait.
        return (v == ORIENTATION_PORTRAIT || v == ORIENTATION_LANDSCAPE) ? v : DEFAULT_ORIENTATION;
    }

    public static void setOrientation(Context ctx, int v) {
        sp(ctx).edit().putInt(KEY_ORIENTATION, v).apply();
    }
}
