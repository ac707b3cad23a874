/*
 * Hosts a full-screen WebView that opens the home URL, or an http/https link carried by the
 * launching intent, and adds native services around it. onCreate sets up the window, WebView
 * settings and cookies. It registers the bxApp and bxPrinter JavaScript interfaces, schedules the
 * periodic poll, and installs clients that inject version globals and CSS on each load, hide the
 * splash overlay and show an inline error page when the main frame fails. The splash fades once,
 * on whichever comes first: page finish, main-frame error or a 3-second timer. Later lifecycle
 * callbacks clear the badge and fire bxAppResume on resume, flush cookies on pause and tear down
 * the WebView on destroy.
 */
package com.quadalix.bx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quadalix.bx.printer.PrinterBridge;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * MainActivity — 报修系统 H5 壳
 * ---------------------------------------------------------------
 * 架构：全屏 WebView + 首屏启动遮罩
 *  - 启动时显示品牌色"加载遮罩"
 *  - H5 首屏加载完毕后自动淡出遮罩
 *  - 3 秒上限兜底：即使首屏 3 秒内没加载完，也强制淡出遮罩
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set to null in onDestroy, so callbacks that can run afterwards (onNewIntent, onResume,
     * showErrorPage) check it before use.
     */
    private WebView webView;
    private SwipeRefreshLayout swipe;
    private View splash;               // 首屏遮罩；加载完毕或 3s 超时后隐藏
    /**
     * Set before the fade starts, so the 3-second timer, onPageFinished and onReceivedError can
     * all call hideSplash while only the first call animates.
     */
    private boolean splashHidden = false;

    /**
     * The page's pending file-chooser callback. It must be answered exactly once, with the picked
     * URIs or with null, and then cleared, so the WebView can open another chooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint.
     */
    private long lastBackPressTime = 0;
    /** 首页 URL，取自 R.string.home_url */
    private String homeUrl;

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. A null results array reaches the page as a cancelled
     * selection.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Uri[] results = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // A single pick arrives as the data string and takes precedence. ClipData
                        // is read only when no data string is set.
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (data.getClipData() != null) {
                            // For example, picking three images gives count 3 and an array of
                            // three URIs in the order they were picked.
                            int count = data.getClipData().getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = data.getClipData().getItemAt(i).getUri();
                            }
                        }
                    }
                }
                // Guards against a result arriving after onShowFileChooser has already answered
                // and cleared the callback.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            });

    @Override
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ==== 边到边沉浸式状态栏 ====
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Together with the transparent status bar and LAYOUT_FULLSCREEN, this makes the content
        // draw behind the status bar. The page or the layout must leave room for it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // LAYOUT_STABLE keeps the insets the same while system bars show and hide, so the content
        // does not jump.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // ==== 软键盘溢出控制 ====
        // adjustResize: 键盘弹出时窗口自动缩小以容纳键盘；启动时不弹出键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must come before the findViewById calls below, which return null without an inflated
        // layout.
        setContentView(R.layout.activity_main);

        swipe = findViewById(R.id.swipe);
        webView = findViewById(R.id.webView);
        splash = findViewById(R.id.splash);

        // ==== 启动遮罩 ====
        // 首屏期间显示品牌色，H5 加载完毕后在 onPageFinished 里淡出。
        // 保险策略：3 秒上限，无论如何到时强制隐藏。
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSplash, 3000);

        // WebView 层背景色，避免首屏瞬间白色底
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.brand));

        // ==== WebView 配置 ====
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the bxApp and bxPrinter interfaces and for the scripts injected
        // in onPageStarted and onPageFinished.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);          // H5 localStorage 依赖
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 文字缩放固定 100%，不受系统"显示大小"设置影响
        settings.setTextZoom(100);
        // UA 末尾追加 " BxQuadalixApp/版本号"，取不到版本号时用 2.0.0
        String pkgVer = "2.0.0";
        try {
            // If the lookup throws, the 2.0.0 fallback stays in place.
            pkgVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignored) {}
        // Appends to the default user agent rather than replacing it. With the fallback version
        // the result reads "<default UA> BxQuadalixApp/2.0.0".
        settings.setUserAgentString(
                settings.getUserAgentString() + " BxQuadalixApp/" + pkgVer);
        // 渲染优先级+布局算法
        try {
            // Any throw here is swallowed, so the rest of onCreate still runs.
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Throwable ignored) {}
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 屏幕外预光栅化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Applied only on API 26 and later.
            settings.setOffscreenPreRaster(true);
        }

        // Cookie 启用 + 第三方 Cookie 允许
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, which is why the instance is passed
        // in.
        cm.setAcceptThirdPartyCookies(webView, true);
        // Remote debugging follows the debuggable flag of the installed build, read at runtime.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 注册 JS 通道：H5 侧 window.bxApp.notify(title, content, url)；
        NotifyBridge bridge = new NotifyBridge(this, getString(R.string.app_tag));
        // The bridge keeps this reference for clearCache. Without it, clearCache skips the WebView
        // steps.
        bridge.setWebView(webView);
        // "bxApp" becomes the JavaScript global name. Renaming it breaks every page call to
        // window.bxApp.
        webView.addJavascriptInterface(bridge, "bxApp");

        // ==== 打印桥 ====
        // H5 侧通过 window.bxPrinter 调用
        try {
            // Wrapped so that a failure while building PrinterBridge leaves the rest of setup
            // running, with no bxPrinter global on the page.
            webView.addJavascriptInterface(new PrinterBridge(this), "bxPrinter");
        } catch (Throwable ignored) {}

        // 注册周期轮询任务
        try { PollWorker.enqueuePeriodic(getApplicationContext()); } catch (Throwable ignored) {}

        // 首次启动欢迎通知：延迟 5 秒发出
        SharedPreferences sp = getSharedPreferences("bx_app_prefs", MODE_PRIVATE);
        // The flag is written right away, not inside the delayed task. Later launches skip this
        // block even if the delayed notification never ran.
        if (!sp.getBoolean("first_notify_done", false)) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The empty URL gives the notification intent no data, so tapping it just brings
                // the app forward.
                bridge.notify("欢迎使用 " + getString(R.string.app_name), "通知功能已开启。当有新消息时您会在这里收到提醒。", "");
                bridge.setBadge(1);
            }, 5000);
            sp.edit().putBoolean("first_notify_done", true).apply();
        }

        // ==== WebViewClient：不拦截任何外域跳转 ====
        // 仅拦截 tel:/mailto:/sms: 用于拨打电话/发邮件/发短信（走系统 App）。
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only these three schemes are handed to the system. Every other URL, including
                // other custom schemes, returns false and stays in the WebView.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")) {
                    try {
                        // Returning true in both the success and the toast case stops the WebView
                        // from trying to load the URL itself.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "无法打开: " + url, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The injection runs at start and again at finish, so bxAppReady fires twice per
                // navigation. The globals are simply reassigned, which gives the same result.
                injectAppFlags(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the pull-to-refresh spinner started by the swipe reload.
                swipe.setRefreshing(false);
                injectAppFlags(view);
                injectPerformanceOptimizations(view);
                // After the first page only, this fades the splash. Later page loads hit the
                // splashHidden check.
                hideSplash();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures, such as a missing image, are ignored. Only a main-frame
                // failure replaces the page with the error page.
                if (request != null && request.isForMainFrame()) {
                    hideSplash();
                    // A missing request URL becomes "", which showErrorPage uses as the reload
                    // target and base URL.
                    String url = request.getUrl() != null ? request.getUrl().toString() : "";
                    String desc = error != null ? String.valueOf(error.getDescription()) : "unknown";
                    showErrorPage(url, desc);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // If an earlier chooser was never answered, it is cancelled with null before the
                // new callback replaces it.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try {
                    // If createIntent or launch throws, the callback is cleared and false is
                    // returned. The WebView then treats the chooser as not handled.
                    Intent intent = params.createIntent();
                    fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
                // Returning true commits to calling cb later. The launcher result handler does
                // that and clears the field.
                return true;
            }
        });

        // 下拉刷新
        swipe.setOnRefreshListener(() -> webView.reload());
        swipe.setColorSchemeColors(0xFF4ECDC4);

        // 手势冲突避免：仅在页面滚动到顶部时允许下拉刷新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Pull-to-refresh only works at the very top. For example, scrolling to 120 px
            // disables it, and returning to 0 enables it again.
            webView.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> swipe.setEnabled(scrollY == 0));
        } else {
            // Before API 23 the view tree's global scroll listener is used. Its callback can run
            // after onDestroy, hence the null check.
            webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                if (webView != null) swipe.setEnabled(webView.getScrollY() == 0);
            });
        }

        // restoreState brings back the back/forward list. homeUrl is only assigned in the else
        // branch, so after a restore it stays null.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            homeUrl = getString(R.string.home_url);
            Uri intentUri = (getIntent() != null) ? getIntent().getData() : null;
            // Only an http or https intent URI is loaded. Any other scheme, or no data, falls back
            // to the home URL.
            if (intentUri != null && ("http".equalsIgnoreCase(intentUri.getScheme()) || "https".equalsIgnoreCase(intentUri.getScheme()))) {
                webView.loadUrl(intentUri.toString());
            } else {
                webView.loadUrl(homeUrl);
            }
        }
    }

    /** 新 Intent 带 http(s) 链接时在 WebView 中打开 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this one and not the launch
        // intent.
        setIntent(intent);
        Uri data = intent.getData();
        // This is how a tapped notification that carries a URL navigates a MainActivity already on
        // the stack. Other schemes are ignored.
        if (webView != null && data != null
                && ("http".equalsIgnoreCase(data.getScheme()) || "https".equalsIgnoreCase(data.getScheme()))) {
            webView.loadUrl(data.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate. Without it, recreation reloads the home URL and
        // loses history.
        webView.saveState(outState);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, including the first start.
        super.onResume();
        // 进前台立即清掉角标
        try { ShortcutBadger.removeCount(getApplicationContext()); } catch (Throwable ignored) {}
        // 在页面内触发自定义事件通知 H5 回到前台，
        // H5 接入 window.addEventListener('bxAppResume', () => ...) 即可响应。
        if (webView != null) {
            // The dispatchEvent presence check keeps the script from throwing on a page without
            // it.
            webView.evaluateJavascript(
                "window.dispatchEvent&&window.dispatchEvent(new Event('bxAppResume'));",
                null
            );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: with no history, a press at t=10000 shows the hint. A second press at 11500 is
        // within 2000 ms and goes to the default back handling, which closes the activity. A press
        // at 13000 would show the hint again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 第一优先级：WebView 有历史记录就 goBack
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            // 第二优先级：双击退出
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 2000) {
                lastBackPressTime = now;
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        // Non-back keys, and the second back press within 2 seconds, reach here.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 退后台时把 Cookie 写入磁盘
        try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Teardown order: stop loading, hide the parent SwipeRefreshLayout, remove child
            // views, then destroy. destroy must come last because the WebView cannot be used after
            // it.
            webView.stopLoading();
            ((View) webView.getParent()).setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            // Nulling the field makes later callbacks that check webView skip their work.
            webView = null;
        }
        // Called after the WebView teardown, so the cleanup runs while the activity is still
        // valid.
        super.onDestroy();
    }

    // ===== 注入 APP 标记，H5 侧可据此识别壳环境 =====
    // 同时 dispatch bxAppReady CustomEvent，detail 为版本信息对象。
    private void injectAppFlags(WebView view) {
        // Returns at once on a null view.
        if (view == null) return;
        // Same version lookup as in onCreate. With the fallback, the injected object is
        // {version:'2.0.0',versionCode:20,bridge:2,platform:'android'}, and the three version
        // strings are '2.0.0'.
        String pkgVer = "2.0.0";
        try { pkgVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable ignored) {}
        // 版本信息对象（JS 字面量）
        String versionStr = "{version:'" + pkgVer + "',versionCode:20"
                + ",bridge:2,platform:'android'}";
        // 挂到 window.__bxApp/__APP__/NativeApp/bxNative/BxApp 等多个全局名下，
        // 然后 dispatch bxAppReady 事件。
        String js = "try{"
                + "var _f=" + versionStr + ";"
                + "window.__bxApp=_f;"
                + "window.appVersion='" + pkgVer + "';"
                + "window.APP_VERSION='" + pkgVer + "';"
                + "window.bxAppVersion='" + pkgVer + "';"
                + "window.__APP__=_f;"
                + "window.NativeApp=_f;"
                + "window.bxNative=_f;"
                + "window.BxApp=_f;"
                + "window.dispatchEvent&&window.dispatchEvent(new CustomEvent('bxAppReady',{detail:_f}));"
                + "}catch(e){}";
        // The script is wrapped in a JavaScript try/catch and the call in a Java try, so a failure
        // on either side leaves the page and the load untouched.
        try { view.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    // 注入 CSS 做滚动/动画性能优化（translateZ(0) + will-change 走 GPU 合成）
    private void injectPerformanceOptimizations(WebView view) {
        // Each call appends another style element to the current document. A new document starts
        // without one, so every finished load adds its own.
        if (view == null) return;
        String js = "try{"
                + "var style=document.createElement('style');"
                + "style.textContent="
                + "'*{-webkit-tap-highlight-color:transparent;}'" // 去掉触摸高亮
                // 滚动容器
                + "+'.bx-scroll-container{will-change:transform;transform:translateZ(0);-webkit-overflow-scrolling:touch;overscroll-behavior:contain;}'"
                // 轮播图
                + "+'.bx-carousel{will-change:transform;transform:translateZ(0);backface-visibility:hidden;perspective:1000px;}'"
                + "+'.bx-carousel-item{will-change:transform;transform:translateZ(0);backface-visibility:hidden;}'"
                + "+'.bx-icon-grid{will-change:transform;transform:translateZ(0);}'"
                + "+'.bx-icon-item{will-change:transform;transform:translateZ(0);transition:transform 0.2s cubic-bezier(0.4,0,0.2,1);}'"
                // 常见第三方轮播/Swiper 库
                + "+'.swiper-container,.carousel,.slider{will-change:transform;transform:translateZ(0);-webkit-overflow-scrolling:touch;}'"
                + "+'.swiper-wrapper,.carousel-wrapper,.slider-wrapper{will-change:transform;transform:translateZ(0);}'"
                + "+'.swiper-slide,.carousel-item,.slider-item{will-change:transform;transform:translateZ(0);backface-visibility:hidden;}'"
                // 通用滚动容器
                + "+'.scrollable{-webkit-overflow-scrolling:touch;overflow-scrolling:touch;overscroll-behavior:contain;}'"
                // 首页图标快捷方式
                + "+'.quick-actions,.shortcut-icons,.home-icons{will-change:transform;transform:translateZ(0);}'"
                // 知识库/横幅轮播
                + "+'.knowledge-carousel,.banner-carousel{will-change:transform;transform:translateZ(0);-webkit-overflow-scrolling:touch;}'"
                // 图片
                + "+'img{-webkit-transform:translateZ(0);transform:translateZ(0);will-change:transform;}'"
                + "+'.lazy-image{will-change:transform;}'"
                // 动画
                + "+'.animated{-webkit-backface-visibility:hidden;backface-visibility:hidden;-webkit-perspective:1000px;perspective:1000px;}'"
                // 全局
                + "+'html{-webkit-overflow-scrolling:touch;}'"
                + "+'body{overscroll-behavior-y:contain;}'"
                // 防止滚动穿透
                + "+'.no-scroll-chaining{overscroll-behavior:contain;}'"
                + ";\ndocument.head.appendChild(style);"
                + "}catch(e){}";
        // The script has no return value, so no result callback is passed.
        try { view.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    // ===== 错误页（极简内联） =====
    private void showErrorPage(String url, String desc) {
        // Returns at once when the activity has been destroyed.
        if (webView == null) return;
        // 先转义 JS 字符串，再做 HTML 转义，防止 URL/描述注入页面
        String safeUrl = url == null ? "" : TextUtils.htmlEncode(url.replace("\\", "\\\\").replace("'", "\\'"));
        String html = "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'>"
                + "<title>加载失败</title>"
                + "<style>html,body{height:100%;margin:0;background:#fff;color:#333;font-family:-apple-system,Roboto,sans-serif;}"
                + ".wrap{display:flex;flex-direction:column;align-items:center;justify-content:center;height:100%;padding:24px;text-align:center;}"
                + "h2{color:#333;margin:12px 0 8px;font-size:18px;}p{color:#888;font-size:14px;margin:6px 0;word-break:break-all;}"
                + "button{margin-top:24px;padding:10px 32px;background:#4ECDC4;color:#fff;border:0;border-radius:22px;font-size:15px;}"
                + "</style></head><body><div class='wrap'><h2>页面加载失败</h2>"
                + "<p>" + (TextUtils.isEmpty(desc) ? "未知错误" : TextUtils.htmlEncode(desc)) + "</p>"
                + "<p style='color:#bbb;font-size:12px'>" + safeUrl + "</p>"
                + "<button onclick=\"location.href='" + safeUrl + "'\">重新加载</button>"
                + "</div></body></html>";
        // The failed URL is both the base URL and the history URL, so the error page sits in that
        // history entry and the button reloads the same address.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
    }

    /** 首屏遮罩淡出。幂等，可反复调，只淡出一次 */
    private void hideSplash() {
        // The flag check comes first, so repeated calls return before the null check.
        if (splashHidden) return;
        if (splash == null) return;
        // Set before the animation starts, not in the end action, so calls during the 300 ms fade
        // do not start another one.
        splashHidden = true;
        // GONE removes the overlay from layout and touch handling, which alpha 0 alone does not.
        // Nulling the field makes later calls return at the null check.
        splash.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            if (splash != null) {
                splash.setVisibility(View.GONE);
                splash = null;
            }
        }).start();
    }

    // ===== 登录成功后由 JS 调此方法请求权限 =====
    // 必须在主线程调用，通过 bxApp.requestPostLoginPermissions() 暴露给 JS
    void requestPostLoginPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, only the
        // KeepAliveHelper step runs.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // launch must run on the main thread, which NotifyBridge ensures by posting this
                // call to the main looper.
                notifyPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // Runs right after launch returns, without waiting for the permission answer. Errors are
        // swallowed.
        try { KeepAliveHelper.promptIfNeeded(this); } catch (Throwable ignored) {}
    }

    // 通知权限请求 launcher，在字段初始化时注册
    ActivityResultLauncher<String> notifyPermLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> { /* 结果忽略 */ });
}
