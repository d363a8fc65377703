/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database), written for
 * this project's build. The database is one in-process tree shared by the whole app: inner nodes
 * are maps from key to child, leaves are String, Boolean, Long or Double. Nodes are never changed
 * after they are made (a write copies the maps on its path), so a snapshot keeps what it read.
 */
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Children in the database's order: array-like keys ("0", "1", "10") by number, then the rest by text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean x = isIndex(a), y = isIndex(b);
            if (x && y) return Integer.valueOf(a).compareTo(Integer.valueOf(b));
            if (x != y) return x ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private Object root;
    private final List<Map.Entry<List<String>, ValueEventListener>> pending = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * This needs no initialised FirebaseApp, unlike Firebase; the tree lives only in this process
     * and is lost when it ends.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    static boolean isIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}");
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
    }

    /** Returns a copy of node with value at path[i..]; empty maps are dropped, as the database keeps no empty nodes. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Adds (add true) or removes a single-value listener registration; false when removing one that is not there. */
    synchronized boolean pending(List<String> path, ValueEventListener listener, boolean add) {
        Map.Entry<List<String>, ValueEventListener> registration = new AbstractMap.SimpleEntry<>(path, listener);
        return add ? pending.add(registration) : pending.remove(registration);
    }
}
