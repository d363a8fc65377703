/*
 * Stand-in for com.google.firebase.database.DatabaseReference, written for this project's build:
 * a path into the in-process tree of FirebaseDatabase. Writes apply at once and return a completed
 * Task; single-value listeners are answered later on the main thread from the data current then.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    /** pathString may hold several keys separated by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(checkKey(key));
        }
        return new DatabaseReference(database, childPath);
    }

    /** Stores value here, replacing what was here; null removes the node. */
    public Task<Void> setValue(Object value) {
        database.write(path, toTree(value));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.pending(path, listener, true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (database.pending(path, listener, false)) {
                    listener.onDataChange(new DataSnapshot(DatabaseReference.this, database.read(path)));
                }
            }
        });
    }

    /** A single-value listener not yet answered at this path is dropped. */
    public void removeEventListener(ValueEventListener listener) {
        database.pending(path, listener, false);
    }

    /** The database does not accept . # $ [ ] in keys. */
    private static String checkKey(String key) {
        // Firebase throws DatabaseException for such a key, while this stub throws
        // IllegalArgumentException.
        if (key.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid key: " + key + " (keys must not contain . # $ [ ])");
        }
        return key;
    }

    /**
     * Turns a value into tree form: Strings and Booleans as they are, whole numbers as Long, others
     * as Double, Maps by their keys, Lists by their indexes ("0", "1", ...), other objects by their
     * public getters (getName() gives "name", isVip() gives "vip"). Nulls and empty nodes are left out.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(map, checkKey(String.valueOf(e.getKey())), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putChild(map, String.valueOf(i), list.get(i));
        } else {
            // Only public getters are read, whereas Firebase also writes public fields and honours
            // @Exclude and @PropertyName.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers()) || name.equals("getClass")) continue;
                String property = null;
                if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) property = name.substring(2);
                if (property == null) continue;
                try {
                    putChild(map, Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(value));
                } catch (Exception e) {
                    throw new RuntimeException("Cannot read " + name + " of " + value.getClass().getName(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) map.put(key, child);
    }
}
