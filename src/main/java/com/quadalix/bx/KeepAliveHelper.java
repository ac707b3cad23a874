/*
 * Checks and requests the battery-optimization exemption for this package. promptIfNeeded checks
 * first, so calling it on every launch opens the system screen only while the exemption is
 * missing.
 */
package com.quadalix.bx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** 保活：电池优化白名单的查询与申请。 */
public final class KeepAliveHelper {

    private KeepAliveHelper() {}

    /** 本应用是否已在电池优化白名单中（API 23 以下没有电池优化，视为是）；取不到 PowerManager 时为 false。 */
    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** 尚未加入白名单时，打开系统的"忽略电池优化"申请页。 */
    public static void promptIfNeeded(Activity activity) {
        if (isIgnoringBatteryOptimizations(activity)) return;
        // The package: URI tells the system screen which app the request is for.
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
