/*
 * Starts the app under Robolectric as a device would, then prints what came up instead of
 * asserting anything. The notify server stub, the androidx startup provider and a printer rig
 * built without reset are set up before MainActivity is launched, so the app's own helper state
 * survives. After the launch it prints the application class, the WebView URL and bridges, and the
 * poll work. It also prints the notifications posted within five seconds of main-looper time. The
 * finally block tears down the rig and stops the server even when a step throws.
 */
package com.quadalix.bx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melbebex.www.jcprintersdk.PrinterRig;
import com.quadalix.bx.printer.PrinterBridge;
import com.quadalix.bx.stubs.NotifyServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here (`mvn -B -q test -Dtest=AppStart`; not part of
 * the test run). It does the host's part and no more: the notify stand-in on 127.0.0.1:8765, the
 * manifest's startup provider, the printer stand-in on the Bluetooth link; Robolectric has already
 * made the manifest's Application (BxApp). Then MainActivity is launched and what came up is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotifyServerStub notifyServer = new NotifyServerStub();
        // The port printed below is the one that start returns.
        int port = notifyServer.start(8765);
        // Without this, the initializers registered under this authority do not run under
        // Robolectric.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.quadalix.bx.androidx-startup");
        // Passing false keeps the helper state the app made at start instead of clearing it.
        PrinterRig printer = new PrinterRig("B21-0001", false);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webView));
            System.out.println("application:     " + app.getClass().getName());
            System.out.println("notify stand-in: http://127.0.0.1:" + port + "/");
            System.out.println("printer:         " + printer.device.getName() + " at " + printer.device.getAddress());
            System.out.println("WebView loaded:  " + web.getLastLoadedUrl());
            System.out.println("bxApp:           " + web.getJavascriptInterface("bxApp").getClass().getName());
            PrinterBridge bxPrinter = (PrinterBridge) web.getJavascriptInterface("bxPrinter");
            System.out.println("bxPrinter:       " + bxPrinter.getClass().getName() + " " + bxPrinter.getConnectedInfo());
            for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork(PollWorker.UNIQUE_WORK).get()) {
                System.out.println("poll work:       " + PollWorker.UNIQUE_WORK + " " + w.getState()
                        + " every " + w.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min");
            }
            // Five seconds of main-looper time let delayed posts run, such as a notification
            // scheduled after launch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification:    [" + n.getChannelId() + "] "
                        + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        } finally {
            // Resets the SDK and helper singletons and stops the printer stub.
            printer.tearDown();
            notifyServer.stop();
        }
    }
}
