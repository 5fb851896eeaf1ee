/*
 * Wraps one private SharedPreferences file. It offers typed getters with fixed defaults, setters
 * that each write one key, and Gson-based storage of the detected stations as JSON text under a
 * single key.
 */
package com.zenvoto.mobile_terminal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.response.Station;

/**
 * The app's settings and session values, all kept in one SharedPreferences file.
 */
public final class Prefs {

    private static final String DETECTED_STATIONS = "detected_stations";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Android caches SharedPreferences per name, so every call returns the same instance.
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** Returns "" for a missing key. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        // Like the other getters, a missing key reads as the default (false or 0), so an absent
        // key and a stored default look the same.
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The stations detected near the user's last position, or an empty list. */
    public static ArrayList<Station> getDetectedStations(Context context) {
        // The TypeToken keeps the generic element type that erasure would lose, so Gson builds
        // Station objects. When nothing is saved, the parse gives null and the check below returns
        // an empty list.
        ArrayList<Station> stations = new Gson().fromJson(getString(context, DETECTED_STATIONS),
                new TypeToken<ArrayList<Station>>() { }.getType());
        return stations != null ? stations : new ArrayList<>();
    }

    public static void saveDetectedStations(Context context, ArrayList<Station> stations) {
        // The whole list is rewritten as one JSON text on every save.
        putString(context, DETECTED_STATIONS, new Gson().toJson(stations));
    }

    public static void clearDetectedStations(Context context) {
        remove(context, DETECTED_STATIONS);
    }
}
