/*
 * Polls a notification endpoint in the background through WorkManager, turns new items into system
 * notifications and a badge count, and keeps its progress per tag in SharedPreferences. Each
 * doWork run reads the endpoint, home URL and tag from string resources, builds a query from the
 * stored since timestamp, forwards the WebView cookies for the home URL, and fetches JSON through
 * httpGetJson. Item keys already shown are kept as a bounded comma-joined set through loadSeen and
 * saveSeen, so repeated items are skipped across runs. The static helpers schedule periodic and
 * one-shot runs under separate unique names, cancel the periodic one, and clear a tag's stored
 * state.
 */
package com.quadalix.bx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollWorker extends Worker {

    private static final String TAG = "PollWorker";
    private static final String SP_NAME = "bx_notify_worker";
    /**
     * The tag is appended to this prefix and to KEY_SEEN, so each tag keeps its own since value
     * and seen set.
     */
    private static final String KEY_SINCE = "since_";
    private static final String KEY_SEEN = "seen_";
    /**
     * saveSeen keeps at most this many keys, dropping the oldest by insertion order.
     */
    private static final int SEEN_MAX = 200;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;

    public static final String UNIQUE_WORK = "bx_notify_poll";
    public static final String UNIQUE_ONESHOT = "bx_notify_poll_now";

    public PollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Any failure to read the resource falls back to the default, so the tag is "user" when
        // app_tag cannot be read.
        String tag = safeGetString(ctx, R.string.app_tag, "user");
        String url = safeGetString(ctx, R.string.notify_pull_url, "");
        String homeUrl = safeGetString(ctx, R.string.home_url, "");

        // Returning success rather than retry avoids backoff retries; a periodic job simply runs
        // again next period.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "notify_pull_url is empty, skip");
            return Result.success();
        }

        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        long since = sp.getLong(KEY_SINCE + tag, 0L);

        String fullUrl;
        // On the first run since is 0, giving for example "?scope=user&since=0&_=<current ms>";
        // the "_" value makes each URL distinct.
        try {
            fullUrl = url
                    + "?scope=" + URLEncoder.encode(tag, "UTF-8")
                    + "&since=" + since
                    + "&_=" + System.currentTimeMillis();
        } catch (Exception e) {
            return Result.failure();
        }

        // Pull cookies from the WebView's CookieManager so the logged-in
        // session is forwarded to the endpoint.
        String cookieHeader = "";
        try {
            if (!TextUtils.isEmpty(homeUrl)) {
                cookieHeader = CookieManager.getInstance().getCookie(homeUrl);
                if (cookieHeader == null) cookieHeader = "";
            }
        } catch (Throwable ignored) {}

        // Null covers a non-2xx status, I/O errors and JSON parse errors; retry lets WorkManager
        // reschedule with backoff.
        JSONObject resp = httpGetJson(fullUrl, cookieHeader);
        if (resp == null) {
            Log.w(TAG, "http/parse failed, will retry");
            return Result.retry();
        }
        // ok=false ends the run without advancing since, so the next poll asks again from the same
        // point.
        if (!resp.optBoolean("ok", false)) {
            Log.w(TAG, "server returned ok=false, resp=" + resp);
            return Result.success();
        }
        if (!resp.optBoolean("logged_in", false)) {
            // Not logged in: still advance `since` to the server time.
            long nowFallback = resp.optLong("now", System.currentTimeMillis());
            sp.edit().putLong(KEY_SINCE + tag, nowFallback).apply();
            Log.d(TAG, "not logged in, skip notify. tag=" + tag);
            return Result.success();
        }

        // Read before notifying but stored only after every item has been handled.
        long now = resp.optLong("now", System.currentTimeMillis());
        int unread = resp.optInt("unread_count", 0);

        NotifyBridge nb = new NotifyBridge(ctx, tag);
        Set<String> seen = loadSeen(sp, tag);
        int shown = 0;
        JSONArray items = resp.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key", "");
                // Because a key is added to seen after it is shown, a key repeated later in the
                // same response is skipped as well.
                if (TextUtils.isEmpty(key) || seen.contains(key)) continue;
                String title = item.optString("title", "新消息");
                String content = item.optString("content", "");
                String itemUrl = item.optString("url", "");
                // The key is marked seen only after notify succeeds, so a failed notification can
                // be shown on a later poll if the server returns the item again.
                try {
                    nb.notify(title, content, itemUrl);
                    seen.add(key);
                    shown++;
                } catch (Throwable t) {
                    Log.w(TAG, "notify err: " + t.getMessage());
                }
            }
        }
        // The badge is updated even when no new items were shown, so the count can drop to zero.
        try { nb.setBadge(unread); } catch (Throwable ignored) {}

        // The seen set is written before since is advanced; both writes use apply and complete
        // asynchronously.
        saveSeen(sp, tag, seen);
        sp.edit().putLong(KEY_SINCE + tag, now).apply();
        Log.d(TAG, "poll done tag=" + tag + " new=" + shown + " badge=" + unread);
        return Result.success();
    }

    /**
     * Catches any Throwable, including a missing resource, and returns the given default.
     */
    private static String safeGetString(Context ctx, int resId, String def) {
        try { return ctx.getString(resId); } catch (Throwable t) { return def; }
    }

    /** GET url, return parsed JSON object, or null on any error. */
    private JSONObject httpGetJson(String urlStr, String cookieHeader) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(urlStr);
            conn = (HttpURLConnection) u.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "BxQuadalixApp/1.0 (PollWorker)");
            if (!TextUtils.isEmpty(cookieHeader)) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 yields null, which doWork turns into a retry.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "http code=" + code + " url=" + urlStr);
                return null;
            }
            InputStream is = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return new JSONObject(sb.toString());
        } catch (Throwable t) {
            Log.w(TAG, "httpGetJson err: " + t.getMessage());
            return null;
        } finally {
            // Runs on success and on every error path, releasing the connection in each case.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Empty segments are dropped; the LinkedHashSet keeps stored order, which saveSeen uses to
     * decide which keys are oldest.
     */
    private static Set<String> loadSeen(SharedPreferences sp, String tag) {
        String s = sp.getString(KEY_SEEN + tag, "");
        Set<String> set = new LinkedHashSet<>();
        if (TextUtils.isEmpty(s)) return set;
        String[] parts = s.split(",");
        for (String p : parts) {
            if (!TextUtils.isEmpty(p)) set.add(p);
        }
        return set;
    }

    private static void saveSeen(SharedPreferences sp, String tag, Set<String> set) {
        String[] arr = set.toArray(new String[0]);
        // With 230 keys, from is 30, so arr[30] to arr[229] are kept and the 30 oldest are
        // dropped.
        int from = Math.max(0, arr.length - SEEN_MAX);
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < arr.length; i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(arr[i]);
        }
        sp.edit().putString(KEY_SEEN + tag, sb.toString()).apply();
    }

    // ----------------- Scheduling helpers -----------------

    /** Enqueue the unique periodic poll job, keeping an existing one. */
    public static void enqueuePeriodic(Context ctx) {
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Runs every 15 minutes on a connected network, first after a 1-minute delay; KEEP leaves
        // an already scheduled job untouched when this is called again.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                PollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(cons)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /**
     * One-shot poll under its own unique name; a pending one-shot is replaced.
     */
    public static void enqueueOneShot(Context ctx) {
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(PollWorker.class)
                .setConstraints(cons)
                .setInputData(new Data.Builder()
                        .putBoolean("oneshot", true)
                        .build())
                .build();
        // REPLACE cancels a pending one-shot and enqueues this request; the periodic job under
        // UNIQUE_WORK is unaffected.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                UNIQUE_ONESHOT, ExistingWorkPolicy.REPLACE, req);
    }

    /**
     * Reset the SharedPreferences state (since timestamp + seen set) for the
     * given tag.
     */
    public static void resetState(Context ctx, String tag) {
        // After removal the next poll starts from since=0 with an empty seen set, so items the
        // server returns can be notified again; scheduled work is not cancelled.
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .remove(KEY_SINCE + tag)
                .remove(KEY_SEEN + tag)
                .apply();
    }

    /** Cancel the periodic poll job. */
    public static void cancelPeriodic(Context ctx) {
        // Only the periodic job is cancelled; a queued one-shot under UNIQUE_ONESHOT still runs.
        WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_WORK);
    }
}
