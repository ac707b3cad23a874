/*
 * Persists known printers as a JSON array under KEY_LIST in a private SharedPreferences file, with
 * the last connected address under a separate key. Each operation reads the whole list into an
 * insertion-ordered map keyed by address, changes it and writes it all back. The read-modify-write
 * methods are synchronized on the class, so concurrent calls in one process do not lose each
 * other's updates. Writes use apply(), which queues them to disk instead of waiting for them.
 */
package com.quadalix.bx.printer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 持久化存储"曾经连接过的打印机"。
 *
 * <p>业务侧使用场景：
 * <ul>
 *   <li>App 启动后自动回连上次成功的设备</li>
 *   <li>允许用户给每台设备起一个别名，跟随地址持久化</li>
 * </ul>
 *
 * <p>所有字段写入 {@link #SP}，以 JSON 数组形式序列化。
 */
public final class KnownPrinterStore {

    private static final String SP = "bx_printer_known";
    private static final String KEY_LIST = "list";
    private static final String KEY_LAST_ADDRESS = "last_address";

    private KnownPrinterStore() {}

    /**
     * A plain mutable record. The store builds new Items instead of changing stored ones, and
     * changes to a loaded Item are not persisted.
     */
    public static class Item {
        public String address;
        public String name;
        /** 用户自定义别名；为空时展示 name */
        public String alias;
        /** 最后一次成功连接的毫秒时间戳 */
        public long lastConnectedAt;

        public Item(String address, String name, String alias, long lastConnectedAt) {
            this.address = address;
            this.name = name;
            this.alias = alias;
            this.lastConnectedAt = lastConnectedAt;
        }

        /** UI 展示名：alias 优先，回退到 name */
        public String displayName() {
            return (alias == null || alias.isEmpty()) ? name : alias;
        }
    }

    private static SharedPreferences sp(Context ctx) {
        // Using the application context keeps the preferences lookup independent of any Activity
        // passed in.
        return ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // ---------- 写入 ----------

    /** 记录或刷新一台设备（name 为空时沿用已存名称，未存过则用地址） */
    public static synchronized void upsert(Context ctx, String address, String name) {
        if (address == null || address.isEmpty()) return;
        Map<String, Item> map = loadAsMap(ctx);
        Item existing = map.get(address);
        // Keeps the existing timestamp, or 0 for a new entry, so only markConnected sets a
        // connection time.
        long last = existing == null ? 0 : existing.lastConnectedAt;
        // Example: upsert(ctx, a, "") for a new address a stores a as its name. A later
        // upsert(ctx, a, "P1") renames it to P1 and keeps any alias.
        String safeName = (name != null && !name.isEmpty()) ? name : (existing == null ? address : existing.name);
        String alias = existing == null ? null : existing.alias;
        // put on an existing key keeps that entry's position in the LinkedHashMap, so the list
        // order is the order addresses were first seen, not recency.
        map.put(address, new Item(address, safeName, alias, last));
        save(ctx, map);
    }

    /** 连接成功后调用：更新 lastConnectedAt 并把该地址设为 lastAddress */
    public static synchronized void markConnected(Context ctx, String address, String name) {
        if (address == null || address.isEmpty()) return;
        Map<String, Item> map = loadAsMap(ctx);
        Item existing = map.get(address);
        String safeName = (name != null && !name.isEmpty()) ? name : (existing == null ? address : existing.name);
        String alias = existing == null ? null : existing.alias;
        map.put(address, new Item(address, safeName, alias, System.currentTimeMillis()));
        save(ctx, map);
        // The last address is written in a separate edit, after the list is saved.
        sp(ctx).edit().putString(KEY_LAST_ADDRESS, address).apply();
    }

    /** 保存别名；空值清除别名，未记录的地址忽略 */
    public static synchronized void setAlias(Context ctx, String address, String alias) {
        if (address == null || address.isEmpty()) return;
        Map<String, Item> map = loadAsMap(ctx);
        Item existing = map.get(address);
        if (existing == null) return;
        // An empty alias becomes null, so save omits the al key and displayName falls back to
        // name.
        String newAlias = (alias == null || alias.isEmpty()) ? null : alias;
        map.put(address, new Item(existing.address, existing.name, newAlias, existing.lastConnectedAt));
        save(ctx, map);
    }

    public static synchronized String getAlias(Context ctx, String address) {
        if (address == null) return null;
        Item i = loadAsMap(ctx).get(address);
        return i == null ? null : i.alias;
    }

    /** 根据地址拿显示名（alias 优先），未存过则回退到传入的 fallbackName */
    public static synchronized String displayName(Context ctx, String address, String fallbackName) {
        if (address == null) return fallbackName;
        Item i = loadAsMap(ctx).get(address);
        if (i == null) return fallbackName;
        String dn = i.displayName();
        // Falls back to fallbackName when both the alias and the stored name are empty or null.
        return (dn == null || dn.isEmpty()) ? fallbackName : dn;
    }

    // ---------- 删除 ----------

    public static synchronized void remove(Context ctx, String address) {
        if (address == null) return;
        Map<String, Item> map = loadAsMap(ctx);
        map.remove(address);
        save(ctx, map);
        // Removing the last connected device also clears the reconnect target, so tryAutoReconnect
        // will not dial a printer that was removed.
        if (address.equals(sp(ctx).getString(KEY_LAST_ADDRESS, null))) {
            sp(ctx).edit().remove(KEY_LAST_ADDRESS).apply();
        }
    }

    // ---------- 读取 ----------

    public static synchronized List<Item> loadAll(Context ctx) {
        // Returns a new list in stored order.
        return new ArrayList<>(loadAsMap(ctx).values());
    }

    public static String lastConnectedAddress(Context ctx) {
        return sp(ctx).getString(KEY_LAST_ADDRESS, null);
    }

    public static void clearLastConnected(Context ctx) {
        sp(ctx).edit().remove(KEY_LAST_ADDRESS).apply();
    }

    // ---------- 内部 ----------

    private static Map<String, Item> loadAsMap(Context ctx) {
        Map<String, Item> map = new LinkedHashMap<>();
        try {
            String raw = sp(ctx).getString(KEY_LIST, null);
            // A missing or empty list gives an empty map. A parse exception is caught and returns
            // whatever entries were read before it.
            if (raw == null || raw.isEmpty()) return map;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String addr = o.optString("a");
                // Entries without an address are skipped. A missing n falls back to the address,
                // and a missing t falls back to 0.
                if (addr.isEmpty()) continue;
                String alias = o.optString("al", null);
                // A missing al gives null, and an empty stored alias is set to null as well.
                if (alias != null && alias.isEmpty()) alias = null;
                map.put(addr, new Item(addr,
                        o.optString("n", addr),
                        alias,
                        o.optLong("t", 0)));
            }
        } catch (Throwable ignore) {
        }
        return map;
    }

    private static void save(Context ctx, Map<String, Item> map) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : map.values()) {
                JSONObject o = new JSONObject();
                o.put("a", it.address);
                o.put("n", it.name);
                // al is written only when there is an alias, which matches how loadAsMap treats a
                // missing key.
                if (it.alias != null && !it.alias.isEmpty()) o.put("al", it.alias);
                o.put("t", it.lastConnectedAt);
                arr.put(o);
            }
            // Any exception while building the JSON skips this write, so the stored list stays as
            // it was.
            sp(ctx).edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Throwable ignore) {
        }
    }
}
