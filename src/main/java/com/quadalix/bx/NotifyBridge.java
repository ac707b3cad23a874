/*
 * Exposes notifications, the launcher badge, poll control, toasts and cache clearing to page
 * JavaScript through @JavascriptInterface methods. The constructor creates the notification
 * channel so that it exists before any notify call. notify builds a PendingIntent back to
 * MainActivity that can carry a URL, which onCreate or onNewIntent opens when it is http or https.
 * Interface methods run on a WebView background thread, so work that touches the UI or the WebView
 * is posted to the main looper. clearCache needs the WebView set beforehand through setWebView.
 */
package com.quadalix.bx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * NotifyBridge — 通知 + badge + 权限 JS 通道
 * ---------------------------------------------------------------
 * H5 侧调用方式：
 *   window.bxApp.notify(title, content, url)          // 发通知 (url 点击后打开)
 *   window.bxApp.setBadge(count)                      // 桌面图标角标 (0 清空)
 *   window.bxApp.canNotify()                          // 是否已授权通知
 *   window.bxApp.log(msg)                             // 透传到 logcat
 *   window.bxApp.refreshNow()                         // 立即拉一次
 *   window.bxApp.resetPollState()                     // 清掉轮询状态
 *   window.bxApp.requestPostLoginPermissions()        // 登录成功后调此方法触发权限申请
 *   window.bxApp.isKeepAliveOn()                      // 是否已加入电池优化白名单
 */
public class NotifyBridge {

    private static final String TAG = "NotifyBridge";
    /**
     * Once created, a channel keeps its importance and settings on the device. Changing this id
     * gives a new channel and leaves the old one in place.
     */
    public static final String CHANNEL_ID = "bx_notify";
    public static final String CHANNEL_NAME = "报修提醒";

    private final Context ctx;
    private final String appTag;
    /**
     * Non-null only when the constructor received a MainActivity. requestPostLoginPermissions does
     * nothing otherwise.
     */
    private final MainActivity activity;
    /**
     * Stays null until setWebView is called. clearCache then skips its WebView steps.
     */
    private WebView mWebView;
    /** 通知 id 逐条递增：同一毫秒内连发的多条通知（如一次轮询拉到多条）不会互相覆盖 */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() & 0x7FFFFFFF));

    public NotifyBridge(Context ctx, String appTag) {
        // 保存 applicationContext；传入的是 MainActivity 时另行保留引用用于权限申请
        this.ctx = ctx.getApplicationContext();
        this.appTag = appTag;
        this.activity = (ctx instanceof MainActivity) ? (MainActivity) ctx : null;
        // Runs in the constructor so the channel exists before the first notify on API 26 and
        // later.
        ensureChannel();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // An existing channel is left untouched, so user changes to it survive each new
            // bridge.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("接收新报修单、进度更新等提醒");
                ch.enableVibration(true);
                ch.enableLights(true);
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @JavascriptInterface
    public void notify(String title, String content, String url) {
        // Logs the full title, content and URL at debug level.
        Log.d(TAG, "notify title=" + title + " content=" + content + " url=" + url);
        // A null or empty title falls back to the app name, and null content becomes "", so the
        // builder never gets null text.
        if (title == null || title.isEmpty()) title = ctx.getString(R.string.app_name);
        if (content == null) content = "";

        // CLEAR_TOP + SINGLE_TOP：栈中已有 MainActivity 时复用它（走 onNewIntent），没有就创建新的。
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ;
        // 设置 URI 让 MainActivity 打开对应页面
        if (url != null && !url.isEmpty()) {
            // The URL is passed on unchecked. MainActivity loads it only for http or https, so
            // other schemes just bring the app forward.
            i.setData(Uri.parse(url));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added on API 23 and later. Newer Android versions reject
        // PendingIntents that state no mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // 以时间戳作 requestCode，每条通知使用独立的 PendingIntent
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) (System.currentTimeMillis()), i, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // NEXT_ID starts from the low 31 bits of the class-load time. The mask keeps ids
        // non-negative after wraparound: Integer.MAX_VALUE + 1 wraps to MIN_VALUE, which masks to
        // 0.
        int id = NEXT_ID.getAndIncrement() & 0x7FFFFFFF;
        try {
            // A SecurityException is logged and the notification dropped. Any other exception
            // reaches the calling page.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
            Log.d(TAG, "notify OK id=" + id);
        } catch (SecurityException e) {
            Log.w(TAG, "notify failed: " + e.getMessage());
        }
    }

    /**
     * 两参重载：JS 仅传 title + content 时调用。
     *   bxApp.notify('标题', '内容');
     * 转到 3 参实现，url 填空字符串。
     */
    @JavascriptInterface
    public void notify(String title, String content) {
        // The empty URL means the notification intent carries no data.
        notify(title, content, "");
    }

    /**
     * 测试通知：与 notify() 流程一致，仅文本固定。
     */
    @JavascriptInterface
    public void testNotify() {
        notify("测试通知", "如果你看到这条，说明通知功能已就绪 ✓", "");
    }

    @JavascriptInterface
    public boolean setBadge(int count) {
        Log.d(TAG, "setBadge count=" + count);
        try {
            // Zero and negative counts both clear the badge and report true. For example,
            // setBadge(-3) clears it.
            if (count <= 0) {
                ShortcutBadger.removeCount(ctx);
                return true;
            }
            // Returns ShortcutBadger's result, which can be false on launchers without badge
            // support.
            return ShortcutBadger.applyCount(ctx, count);
        } catch (Throwable t) {
            Log.w(TAG, "setBadge failed: " + t.getMessage());
            return false;
        }
    }

    @JavascriptInterface
    public void clearBadge() {
        // Same clearing as setBadge(0), but any failure is silent and nothing is returned.
        try { ShortcutBadger.removeCount(ctx); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public boolean canNotify() {
        // Read fresh on every call, so a permission granted since the last call shows up at once.
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.d(TAG, "[H5] " + msg);
    }

    @JavascriptInterface
    public void refreshNow() {
        try {
            // Failures are logged, never thrown back to the page.
            PollWorker.enqueueOneShot(ctx);
            Log.d(TAG, "refreshNow enqueued");
        } catch (Throwable t) { Log.w(TAG, "refreshNow err: " + t.getMessage()); }
    }

    @JavascriptInterface
    public void resetPollState() {
        // Passes this bridge's appTag, the same tag that appTag() reports to the page.
        try { PollWorker.resetState(ctx, appTag); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void requestPostLoginPermissions() {
        // Without a MainActivity there is no launcher to request from, so the call is dropped.
        if (activity == null) return;
        // 必须在 UI 线程调用 launcher.launch()
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // Posted because launching a permission request must happen on the main thread, not on
            // the JavaScript bridge thread.
            try { activity.requestPostLoginPermissions(); } catch (Throwable ignored) {}
        });
    }

    @JavascriptInterface
    public boolean isKeepAliveOn() {
        // Answers synchronously on the bridge thread.
        return KeepAliveHelper.isIgnoringBatteryOptimizations(ctx);
    }

    @JavascriptInterface
    public void toast(String message) {
        // A null message is ignored. A non-null one is shown from the main looper, since the
        // interface call arrives on a background thread.
        if (message == null) return;
        try {
            new android.os.Handler(ctx.getMainLooper()).post(() ->
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
        } catch (Throwable ignored) {}
    }

    /**
     * A null tag is returned to the page as "".
     */
    @JavascriptInterface
    public String appTag() { return appTag == null ? "" : appTag; }

    /** 清除 WebView 缓存和存储数据 */
    @JavascriptInterface
    public void clearCache() {
        // The whole sequence runs on the main thread because WebView methods must be called there.
        // A throw at any step skips the rest and is only logged.
        new android.os.Handler(ctx.getMainLooper()).post(() -> {
            try {
                // mWebView is checked before each WebView step. The WebStorage and directory
                // deletions run even when it is null.
                if (mWebView != null) {
                    mWebView.clearCache(true);
                    Log.d(TAG, "clearCache: WebView cache cleared");
                }
                // 恢复默认缓存模式
                if (mWebView != null) {
                    mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
                }
                // 清除历史记录和表单数据
                if (mWebView != null) {
                    mWebView.clearHistory();
                    mWebView.clearFormData();
                }
                // 清除 WebStorage
                try { android.webkit.WebStorage.getInstance().deleteAllData(); } catch (Throwable ignored) {}
                // 清除应用级缓存目录
                File cacheDir = ctx.getCacheDir();
                // Only the contents are removed. deleteDirRecursive leaves the cache directory
                // itself in place.
                if (cacheDir != null && cacheDir.exists()) {
                    deleteDirRecursive(cacheDir);
                    Log.d(TAG, "clearCache: app cache dir cleared");
                }
                // 清除 WebView 数据库
                File databaseDir = ctx.getDir("database", Context.MODE_PRIVATE);
                // getDir creates the directory when it is missing, so this check normally passes.
                if (databaseDir != null && databaseDir.exists()) {
                    deleteDirRecursive(databaseDir);
                }
                // 清除应用内部 databases 目录
                File dbDir = new File(ctx.getFilesDir().getParent(), "databases");
                // Clears everything under the app's databases directory, not only WebView data.
                if (dbDir.exists()) deleteDirRecursive(dbDir);
                // 清除 app_webview 目录
                File oldWv = new File(ctx.getFilesDir().getParent(), "app_webview");
                // Clearing app_webview takes effect only for files the running WebView does not
                // hold open, since the delete results are not checked.
                if (oldWv.exists()) deleteDirRecursive(oldWv);

                Log.d(TAG, "clearCache: all cache cleared");
            } catch (Throwable t) {
                Log.w(TAG, "clearCache err: " + t.getMessage());
            }
        });
    }

    /** 递归删除目录内容 */
    private void deleteDirRecursive(File dir) {
        // Deletes what is inside the directory but keeps the directory itself.
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Subdirectories are emptied first, because File.delete removes only empty
                // directories. Failed deletes are ignored.
                if (f.isDirectory()) deleteDirRecursive(f);
                f.delete();
            }
        }
    }

    /** 供 MainActivity 设置 WebView 引用，用于 clearCache */
    public void setWebView(WebView webView) {
        // MainActivity calls this in onCreate, right after building the bridge.
        this.mWebView = webView;
    }
}
