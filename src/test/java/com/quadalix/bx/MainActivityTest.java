/*
 * Drives MainActivity under Robolectric and checks its WebView shell. The checks cover the home
 * URL and user agent, splash timing, the page-debugging switch, which links stay in the WebView,
 * the error page and the file chooser. They also cover pull to refresh, back handling, injected
 * scripts and the first-launch notification with its badge. setUp registers a badge receiver
 * before each test, start builds a fully set-up activity and caches its WebView, and idle advances
 * the paused main looper so that delayed posts run.
 */
package com.quadalix.bx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "http://127.0.0.1:8765/";
    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;

    /** A launcher receiver so that ShortcutBadger's badge broadcasts resolve and can be read. */
    static void badgeReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "launcher";
        ri.activityInfo.name = "launcher.Badge";
        // Registers this resolve info for the badge action so that the broadcasts have a receiver.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), ri);
    }

    /** The count of the last badge broadcast, -1 when none. */
    static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks back from the newest broadcast so that the latest badge count wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    static void idle(long ms) {
        // Advances the main looper's clock, running every post that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        badgeReceiver();
    }

    void start(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = ctl.get();
        web = act.findViewById(R.id.webView);
    }

    ShadowWebView sw() {
        return shadowOf(web);
    }

    @Test
    public void startLoadsHomeWithUserAgentAndSplashFadesAfter3s() {
        start(null);
        assertEquals(HOME, sw().getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" BxQuadalixApp/2.0.0"));
        View splash = act.findViewById(R.id.splash);
        // At 2.9 s the splash must still show, and 500 ms later, past 3 s, it must be gone.
        idle(2900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(500);
        assertEquals(View.GONE, splash.getVisibility());
    }

    /** Keeps the page-debugging switch, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Boxed so it stays null until the activity calls the switch; a plain boolean could not
         * show whether it was called at all.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void pageDebuggingOnlyInADebuggableBuild() {
        start(null);
        // A default application is not debuggable, so the activity turns page debugging off.
        assertEquals(false, DebuggingShadow.debugging);
        // The flag is set on the same ApplicationInfo that the second activity reads.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(null);
        assertEquals(true, DebuggingShadow.debugging);
    }

    @Test
    public void httpLinksOpenInWebViewFromLaunchAndNewIntent() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/order/7")));
        assertEquals("http://127.0.0.1:8765/order/7", sw().getLastLoadedUrl());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/n/1")));
        assertEquals("https://127.0.0.1/n/1", sw().getLastLoadedUrl());
        // A non-http scheme leaves the WebView on the last http or https page.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bx://x")));
        assertEquals("https://127.0.0.1/n/1", sw().getLastLoadedUrl());
    }

    @Test
    public void telGoesToSystemAppOrToastsWhenNone() {
        start(null);
        WebViewClient c = sw().getWebViewClient();
        // Returns false for https so that the WebView loads the URL itself.
        assertFalse(c.shouldOverrideUrlLoading(web, "https://127.0.0.1/a"));
        assertTrue(c.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:10086", i.getDataString());
        // From here a start with no matching activity fails, so mailto has nowhere to go and the
        // activity shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
        assertEquals("无法打开: mailto:a@b.c", ShadowToast.getTextOfLatestToast());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // WebResourceRequest is an interface, so a proxy answers getUrl and isForMainFrame from
        // the arguments, false for other boolean methods and null for the rest; a method returning
        // another primitive would fail on unboxing null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? mainFrame : m.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void mainFrameErrorShowsInlineErrorPage() {
        start(null);
        WebResourceError err = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // A failed sub-resource load is ignored, and no data page is loaded.
        sw().getWebViewClient().onReceivedError(web, request("http://127.0.0.1:8765/img.png", false), err);
        assertNull(sw().getLastLoadDataWithBaseURL());
        sw().getWebViewClient().onReceivedError(web, request(HOME, true), err);
        ShadowWebView.LoadDataWithBaseURL page = sw().getLastLoadDataWithBaseURL();
        // The error page is loaded with the failed URL as base, and its reload button returns
        // there.
        assertEquals(HOME, page.baseUrl);
        assertTrue(page.data.contains("页面加载失败") && page.data.contains("net::ERR_CONNECTION_REFUSED"));
        assertTrue(page.data.contains("location.href='" + HOME + "'\">重新加载</button>"));
    }

    @Test
    public void fileChooserReturnsPickedUris() {
        start(null);
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the activity will answer the callback itself.
        assertTrue(sw().getWebChromeClient().onShowFileChooser(web, cb, params));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Delivering RESULT_OK with a data URI hands that single URI to the callback as an array.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, got[0]);
    }

    @Test
    public void pullToRefreshReloadsAndIsEnabledOnlyAtTop() {
        start(null);
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe);
        // The listener has no getter, so it is read from the private field.
        SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(swipe, "mListener");
        l.onRefresh();
        // One refresh reloads the WebView once.
        assertEquals(1, sw().getReloadInvocations());
        web.scrollTo(0, 300);
        // Swipe is enabled only while the WebView is scrolled to the top.
        assertFalse(swipe.isEnabled());
        web.scrollTo(0, 0);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void backGoesThroughHistoryThenAsksTwiceToExit() {
        start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        sw().setCanGoBack(true);
        // With history available, the key goes back a page instead of starting the exit.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, sw().getGoBackInvocations());
        sw().setCanGoBack(false);
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // The second press arrives as down and up through dispatchKeyEvent; it finishes the
        // activity and shows no second toast.
        act.dispatchKeyEvent(back);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(act.isFinishing());
    }

    @Test
    public void pageCallbacksInjectFlagsAndCssAndResumeDispatchesEvent() {
        start(null);
        WebViewClient c = sw().getWebViewClient();
        c.onPageStarted(web, HOME, null);
        String js = sw().getLastEvaluatedJavascript();
        // onPageStarted injects the app's flags object and fires bxAppReady.
        assertTrue(js.contains("{version:'2.0.0',versionCode:20,bridge:2,platform:'android'}"));
        assertTrue(js.contains("new CustomEvent('bxAppReady'"));
        c.onPageFinished(web, HOME);
        assertTrue(sw().getLastEvaluatedJavascript().contains("document.head.appendChild(style)"));
        // After the page finishes, the splash is gone within 400 ms, well before the 3 s fallback.
        idle(400);
        assertEquals(View.GONE, act.findViewById(R.id.splash).getVisibility());
        // Pausing and resuming makes the resume event the last script evaluated.
        ctl.pause().resume();
        assertEquals("window.dispatchEvent&&window.dispatchEvent(new Event('bxAppResume'));", sw().getLastEvaluatedJavascript());
        // Resuming also sets the badge count to 0.
        assertEquals(0, badge());
    }

    @Test
    public void firstLaunchWelcomesOnceAfter5s() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        start(null);
        // There is nothing at 4.9 s and one notification by 5.1 s.
        idle(4900);
        assertEquals(0, shadowOf(nm).size());
        idle(200);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("欢迎使用 报修助手", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(1, badge());
        // A second launch in the same test runs six more seconds and posts no new notification, so
        // the welcome appears only once.
        start(null);
        idle(6000);
        assertEquals(1, shadowOf(nm).size());
    }
}
