/*
 * Robolectric tests of the background poll: WorkManager scheduling through the startup provider,
 * and single PollWorker runs against a local HTTP stub on port 8765 that records the last query
 * and can answer not-ok, with an error status, or not at all. The worker keeps its state in the
 * "bx_notify_worker" preferences as a per-scope since timestamp and a comma-joined list of seen
 * keys; the tests seed and read these to check what a run notifies and what it stores. Each run is
 * built with TestWorkerBuilder and doWork is called directly, so its Result is checked
 * synchronously.
 */
package com.quadalix.bx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker.Result;
import androidx.startup.InitializationProvider;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemalarm.RescheduleReceiver;
import androidx.work.impl.background.systemalarm.SystemAlarmService;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quadalix.bx.stubs.NotifyServerStub;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PollWorkerTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The same preferences file the worker writes its since and seen state to.
     */
    SharedPreferences sp = app.getSharedPreferences("bx_notify_worker", 0);
    NotifyServerStub server = new NotifyServerStub();

    @Before
    public void setUp() throws Exception {
        MainActivityTest.badgeReceiver();
        // Started before each test; loggedOutOkFalseAndFailures stops it early to cause a
        // connection failure, and tearDown still stops it afterwards.
        server.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Result poll() {
        // doWork runs on the calling thread and returns the worker's Result directly, bypassing
        // WorkManager scheduling and its constraints.
        return TestWorkerBuilder.from(app, PollWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void appStartSchedulesPeriodicPollAndBridgeOneShot() throws Exception {
        // WorkManager initialises itself through the manifest's androidx.startup provider.
        WorkManagerImpl.setDelegate(null);
        // Registering the provider under this authority runs WorkManager's startup initializer, so
        // getInstance below returns the real instance the app configures; clearing the delegate
        // first drops any test instance.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.quadalix.bx.androidx-startup");
        Robolectric.buildActivity(MainActivity.class).setup();
        WorkManager wm = WorkManager.getInstance(app);
        List<WorkInfo> periodic = wm.getWorkInfosForUniqueWork(PollWorker.UNIQUE_WORK).get();
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        // Expects a 15-minute period, 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());
        // Enqueuing again keeps the existing job, since the id is unchanged, rather than replacing
        // it.
        PollWorker.enqueuePeriodic(app);
        assertEquals(periodic.get(0).getId(), wm.getWorkInfosForUniqueWork(PollWorker.UNIQUE_WORK).get().get(0).getId());
        // the poll outlives a reboot (WorkManager enables its boot receiver) and runs below API 23
        PackageManager pm = app.getPackageManager();
        ComponentName reschedule = new ComponentName(app, RescheduleReceiver.class);
        // The boot receiver must be present and enabled, and the alarm service must be declared
        // even while disabled, hence MATCH_DISABLED_COMPONENTS.
        assertNotNull(pm.getReceiverInfo(reschedule, 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(reschedule));
        assertNotNull(pm.getServiceInfo(new ComponentName(app, SystemAlarmService.class), PackageManager.MATCH_DISABLED_COMPONENTS));
        assertTrue(Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        PollWorker.enqueueOneShot(app);
        WorkInfo first = wm.getWorkInfosForUniqueWork(PollWorker.UNIQUE_ONESHOT).get().get(0);
        PollWorker.enqueueOneShot(app);
        List<WorkInfo> once = wm.getWorkInfosForUniqueWork(PollWorker.UNIQUE_ONESHOT).get();
        assertEquals(1, once.size());
        // Enqueuing the one-shot again replaces it: still one entry, but with a new id.
        assertNotEquals(first.getId(), once.get(0).getId());
        WorkManagerTestInitHelper.closeWorkDatabase();
        // Resets WorkManager's static default instance and delegate so later tests can initialize
        // their own test instance.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void loggedInPollNotifiesUnseenItemsAndKeepsNewest200Seen() {
        // A session cookie for the home page is what the worker treats as logged in, so it queries
        // with scope=user.
        CookieManager.getInstance().setCookie(MainActivityTest.HOME, "session=abc");
        // 230 items keyed k0 to k229, with timestamps 1 to 230.
        for (int i = 0; i < 230; i++) server.add("k" + i, "工单" + i, "内容" + i, "http://127.0.0.1:8765/o/" + i, i + 1);
        long before = System.currentTimeMillis();
        assertEquals(Result.success(), poll());
        // The first run asks from since=0 and adds a "_" parameter whose value the test does not
        // check.
        assertTrue(server.lastQuery.startsWith("scope=user&since=0&_="));
        assertEquals(230, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "工单229".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertEquals(230, MainActivityTest.badge());
        long since = sp.getLong("since_user", 0);
        // since becomes the wall-clock time of the run, not the newest item's timestamp of 230.
        assertTrue(since >= before);
        // Only the newest 200 keys are kept: 230 − 200 = 30 oldest dropped, so the list starts at
        // k30.
        assertTrue(sp.getString("seen_user", "").startsWith("k30,k31,"));
        // since back to 0: the server lists all 230 again, only the 30 keys dropped from seen are shown
        sp.edit().putLong("since_user", 0).apply();
        assertEquals(Result.success(), poll());
        assertEquals(260, shadowOf(nm).size());
        // Timestamped a minute ahead so it is newer than the stored since; its empty link is still
        // accepted.
        server.add("new", "新工单", "请处理", "", System.currentTimeMillis() + 60000);
        since = sp.getLong("since_user", 0);
        assertEquals(Result.success(), poll());
        assertTrue(server.lastQuery.startsWith("scope=user&since=" + since + "&_="));
        assertEquals(261, shadowOf(nm).size());
        // The badge reads 231 while 261 notifications were posted, so the badge is not a running
        // count of posts.
        assertEquals(231, MainActivityTest.badge());
    }

    @Test
    public void loggedOutOkFalseAndFailures() {
        // Without a cookie the run still succeeds and posts nothing, yet it moves since forward.
        assertEquals(Result.success(), poll());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(sp.getLong("since_user", 0) > 0);
        sp.edit().putLong("since_user", 5).apply();
        // An ok=false answer counts as success but leaves since at 5.
        server.ok = false;
        assertEquals(Result.success(), poll());
        assertEquals(5, sp.getLong("since_user", 0));
        server.ok = true;
        server.status = 500;
        // An HTTP 500 and a refused connection both ask WorkManager to retry and leave since
        // untouched.
        assertEquals(Result.retry(), poll());
        server.stop();
        assertEquals(Result.retry(), poll());
        assertEquals(5, sp.getLong("since_user", 0));
    }
}
