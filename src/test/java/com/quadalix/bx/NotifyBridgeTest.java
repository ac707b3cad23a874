/*
 * Robolectric tests that call the object the main activity adds to its WebView under "bxApp", the
 * way a page script would, and check what each call leaves behind: notifications, the launcher
 * badge, toasts, WorkManager jobs, poll preferences, permission and battery prompts, and cache
 * files. setUp builds the activity fully before reading the bridge from the WebView shadow, so
 * every test calls the same bridge instance the page holds. Posted notifications are found by
 * title through titled, since the test never learns the ids the bridge posts under.
 */
package com.quadalix.bx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotifyBridgeTest {
    /**
     * JUnit builds a fresh instance per test, so these fields are read again for each test's
     * Robolectric application.
     */
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ActivityController<MainActivity> ctl;
    WebView web;
    NotifyBridge bx;

    @Before
    public void setUp() {
        // Prepared before the activity exists, because the badge assertions below read their
        // values through MainActivityTest.badge().
        MainActivityTest.badgeReceiver();
        // Must run before buildActivity so that any WorkManager.getInstance call made during setup
        // or by the bridge finds the synchronous test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        web = ctl.get().findViewById(R.id.webView);
        // The shadow returns the object registered under this name; the cast fails at once if the
        // activity registered some other type.
        bx = (NotifyBridge) shadowOf(web).getJavascriptInterface("bxApp");
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, or null; calling
     * equals on title keeps a missing extra from throwing.
     */
    Notification titled(String title) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test
    public void notifyPostsOnChannelAndTapOpensUrl() {
        bx.notify("新工单", "3 楼空调漏水", "http://127.0.0.1:8765/o/9");
        Notification n = titled("新工单");
        assertEquals("bx_notify", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("bx_notify").getImportance());
        assertEquals("3 楼空调漏水", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent exposes the Intent wrapped in the tap PendingIntent, so its target and
        // flags can be checked without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Exact equality also proves no other flags are set, so a tap reuses the running activity
        // instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
        // Delivered as onNewIntent to the live activity; the WebView loading the URL shows the
        // activity reads it from the intent, which carries it as data (the no-URL case below gets
        // null data).
        ctl.newIntent(tap);
        assertEquals("http://127.0.0.1:8765/o/9", shadowOf(web).getLastLoadedUrl());
        // Two-argument form with an empty title; the notification is then looked up under the
        // fallback title.
        bx.notify("", "只有内容");
        assertNull(shadowOf(titled("报修助手").contentIntent).getSavedIntent().getData());
        bx.testNotify();
        assertNotNull(titled("测试通知"));
        // Three calls left three notifications, so no post replaced an earlier one.
        assertEquals(3, shadowOf(nm).size());
    }

    @Test
    public void badgeCanNotifyToastAndAppTag() {
        assertTrue(bx.setBadge(3));
        assertEquals(3, MainActivityTest.badge());
        bx.clearBadge();
        assertEquals(0, MainActivityTest.badge());
        bx.setBadge(2);
        // setBadge(0) reports success as well and clears a non-zero badge, just as clearBadge
        // does.
        assertTrue(bx.setBadge(0));
        assertEquals(0, MainActivityTest.badge());
        assertTrue(bx.canNotify());
        // canNotify follows the system's app-level switch, not only the permission.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(bx.canNotify());
        bx.toast("已提交");
        // The toast is posted to the main looper, so it appears only after the looper runs.
        MainActivityTest.idle(0);
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());
        assertEquals("user", bx.appTag());
    }

    @Test
    public void refreshNowEnqueuesOneShotAndResetClearsPollState() throws Exception {
        bx.refreshNow();
        // The unique one-shot name holds exactly one job after one refresh.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(PollWorker.UNIQUE_ONESHOT).get().size());
        SharedPreferences sp = app.getSharedPreferences("bx_notify_worker", 0);
        // apply updates the in-memory map at once, so the bridge sees these values without waiting
        // for disk.
        sp.edit().putLong("since_user", 9).putString("seen_user", "a,b").putLong("since_admin", 7).apply();
        bx.resetPollState();
        assertFalse(sp.contains("since_user") || sp.contains("seen_user"));
        // Only the user-scoped since and seen keys are cleared; the admin key survives with 7.
        assertEquals(7, sp.getLong("since_admin", 0));
        // Closes the test work database so its connection does not carry into the next test.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void postLoginAsksNotificationPermissionAndKeepAliveOnlyWhenMissing() {
        // First round: the permission is not granted and the app is not exempt from battery
        // optimization, so both prompts are expected.
        bx.requestPostLoginPermissions();
        MainActivityTest.idle(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(ctl.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        Intent prompt = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.quadalix.bx", prompt.getDataString());
        assertFalse(bx.isKeepAliveOn());
        // Cleared so the null check in the second round sees only activities started by that
        // round.
        shadowOf(ctl.get()).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted and the exemption set, the second call must prompt for
        // neither.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.quadalix.bx", true);
        bx.requestPostLoginPermissions();
        MainActivityTest.idle(0);
        // assertSame proves no new permission request was recorded.
        assertSame(asked, shadowOf(ctl.get()).getLastRequestedPermission());
        assertNull(shadowOf(ctl.get()).getNextStartedActivity());
        assertTrue(bx.isKeepAliveOn());
    }

    @Test
    public void clearCacheClearsWebViewAndAppCacheDirs() throws Exception {
        File cached = new File(app.getCacheDir(), "img/a.png");
        // The parent of the files dir is the app data dir, so this sits in the databases dir
        // beside it, outside the cache dir.
        File db = new File(app.getFilesDir().getParent(), "databases/web.db");
        cached.getParentFile().mkdirs();
        db.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && db.createNewFile());
        bx.clearCache();
        MainActivityTest.idle(0);
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearHistoryCalled());
        assertTrue(shadowOf(web).wasClearFormDataCalled());
        // Files both inside and outside the cache dir are removed, not only the WebView's own
        // cache.
        assertFalse(cached.exists() || db.exists());
    }
}
