package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import items.ChannelItem;
import items.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static access to the app's default SharedPreferences, the same file the settings screen writes,
 * so a preference set there is read here under the same key. init must have run once in the
 * process (the activities call it) before any other method is used. Lists and maps are stored as
 * Gson JSON text; a missing key reads as an empty list or map.
 */
public class SharedPref {

    /**
     * Null until init runs. Every other method dereferences it, so a call made before init throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;
    private static final Gson gson = new Gson();

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field never
        // holds an activity alive after it is destroyed.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * defValue is the JSON text used when the key is missing; null or "" gives an empty list.
     */
    public static ArrayList<String> getStringArrayList(String key, String defValue) {
        ArrayList<String> list = fromJson(key, defValue, new TypeToken<ArrayList<String>>(){});
        return list != null ? list : new ArrayList<String>();
    }

    public static void putStringArrayList(String key, ArrayList<String> list) {
        // Gson writes a null list as the text "null", which reads back as null and so as an empty
        // list.
        putString(key, gson.toJson(list));
    }

    /**
     * defValue is the JSON text used when the key is missing; null or "" gives an empty list.
     */
    public static ArrayList<ChannelItem> getChannelArrayList(String key, String defValue) {
        ArrayList<ChannelItem> list = fromJson(key, defValue, new TypeToken<ArrayList<ChannelItem>>(){});
        return list != null ? list : new ArrayList<ChannelItem>();
    }

    public static void putChannelArrayList(String key, ArrayList<ChannelItem> list) {
        putString(key, gson.toJson(list));
    }

    /**
     * defValue is the JSON text used when the key is missing; null or "" gives an empty map.
     */
    public static HashMap<String, ArrayList<VideoItem>> getArrayListHashMap(String key, String defValue) {
        HashMap<String, ArrayList<VideoItem>> map = fromJson(key, defValue, new TypeToken<HashMap<String, ArrayList<VideoItem>>>(){});
        return map != null ? map : new HashMap<String, ArrayList<VideoItem>>();
    }

    public static void putArrayListHashMap(String key, HashMap<String, ArrayList<VideoItem>> map) {
        putString(key, gson.toJson(map));
    }

    /**
     * Returns null when both the stored text and defValue are null or empty, and callers turn that
     * into an empty collection. Text that is not valid JSON for the type makes Gson throw
     * JsonSyntaxException instead of falling back.
     */
    private static <T> T fromJson(String key, String defValue, TypeToken<T> typeToken) {
        String json = preferences.getString(key, defValue);
        if (json == null || json.isEmpty()) return null;
        // The anonymous TypeToken subclass at each call site keeps the full generic type. Without
        // it Gson would build LinkedTreeMap elements instead of ChannelItem or VideoItem.
        return gson.fromJson(json, typeToken.getType());
    }
}
