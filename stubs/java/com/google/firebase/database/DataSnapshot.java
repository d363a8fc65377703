/*
 * Stand-in for com.google.firebase.database.DataSnapshot, written for this project's build: the
 * value found at one reference of the in-process tree when a listener was answered.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object node = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(childRef, node);
    }

    /** The children in the database's order (list items by index). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** The last key of the path; null at the root. */
    public String getKey() {
        return ref.path.isEmpty() ? null : ref.path.get(ref.path.size() - 1);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The value as valueType; null when nothing is here. */
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    /**
     * Numbers become the number type asked for; a node asked for as a Map, List or Object comes back
     * as plain HashMaps/ArrayLists; any other class is made with its public no-arg constructor and
     * filled through the setters whose names match the keys (key "vipAt" calls setVipAt).
     */
    private static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (node instanceof Map) {
            if (type == Object.class || Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) return plain(node);
            try {
                Object bean = type.newInstance();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                    String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                    // Only setters are used, whereas Firebase also fills public fields and honours
                    // @PropertyName.
                    for (Method m : type.getMethods()) {
                        if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                            m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                            break;
                        }
                    }
                }
                return bean;
            } catch (Exception e) {
                throw new RuntimeException("Cannot make " + type.getName() + " from the database", e);
            }
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
            if (type == Float.class || type == float.class) return n.floatValue();
            if (type == Short.class || type == short.class) return n.shortValue();
            if (type == Byte.class || type == byte.class) return n.byteValue();
        }
        // A value that does not match the type asked for comes back unconverted, so the mismatch
        // fails at the caller's cast; Firebase throws DatabaseException instead.
        return node;
    }

    /** A map whose keys are all indexes ("0", "1", ...) reads back as a list, as a stored List does. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        boolean isList = true;
        for (String key : map.keySet()) isList &= FirebaseDatabase.isIndex(key);
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                while (list.size() < Integer.parseInt(e.getKey())) list.add(null);
                list.add(plain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), plain(e.getValue()));
        return copy;
    }
}
