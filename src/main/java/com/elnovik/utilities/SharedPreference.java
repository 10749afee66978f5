/*
 * Wraps the application's default SharedPreferences in static typed reads and writes, and stores
 * string lists and per-source hit counts as Gson JSON strings. Hit counts live in a lazily loaded
 * map cache. Every method touching that cache is synchronized on the class, and each write saves
 * the whole map under one key.
 */
package com.elnovik.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnovik.extras.ElnoVikApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Static access to the app's default SharedPreferences. */
public class SharedPreference {
    private static final String HIT_SOURCES_KEY = "hit_sources_count";
    private static final Gson gson = new Gson();
    private static Map<String, Integer> hitSources;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ElnoVikApplication.getinstance());
    }

    public static boolean readBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void writeBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after it sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int readInteger(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void writeInteger(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void writeLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String readString(String key, String def) {
        return prefs().getString(key, def);
    }

    /** A null value removes the key. */
    public static void writeString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static List<String> readStringList(String key) {
        String json = prefs().getString(key, null);
        // A key never written gives a new empty list. writeStringList(null) stores the JSON text
        // null, which reads back as null rather than an empty list.
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public static void writeStringList(String key, List<String> value) {
        writeString(key, gson.toJson(value));
    }

    /** Loads the per-source hit counts stored by {@link #writeHitSourcesCount}. */
    public static synchronized void initializeSourceHitCount() {
        String json = prefs().getString(HIT_SOURCES_KEY, null);
        // Gson fills a HashMap<String, Integer>, so a stored {"news":3} reads back as news mapped
        // to 3.
        hitSources = json == null ? new HashMap<String, Integer>()
                : gson.<Map<String, Integer>>fromJson(json, new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    /** @return how often the source was opened, null when never. */
    public static synchronized Integer getHitSourcesCount(String source) {
        if (hitSources == null) {
            initializeSourceHitCount();
        }
        return hitSources.get(source);
    }

    public static synchronized void writeHitSourcesCount(String source, Integer count) {
        if (hitSources == null) {
            initializeSourceHitCount();
        }
        hitSources.put(source, count);
        // For example writeHitSourcesCount("news", 4) on an empty cache stores {"news":4}; the
        // count is stored as given, not added to the old one.
        writeString(HIT_SOURCES_KEY, gson.toJson(hitSources));
    }

    public static synchronized void clearHitSourceCount() {
        // The key is removed and the cache is replaced with an empty map rather than nulled, so
        // later reads return null counts without reloading.
        hitSources = new HashMap<>();
        writeString(HIT_SOURCES_KEY, null);
    }
}
