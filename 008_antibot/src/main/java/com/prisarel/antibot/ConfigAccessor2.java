/*
 * Typed read access to configuration values keyed by K, built on two abstract lookups. Every
 * default method casts this to ConfigData and goes through its get, getListValue or
 * getValueOrDefault, so an implementer must also be a ConfigData or each call fails with
 * ClassCastException. Scalar getters accept the exact boxed type or parse the value's toString
 * form. The OrDefault variants substitute the given default when the lookup returns null.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigAccessor2<K> {

    @Nullable
    Object getObject(K key);

    boolean contains(K key);

    /**
     * The raw cast leaves element types unchecked, so a list holding other types passes through
     * until an element is read as a String.
     */
    @Nullable
    default List<String> getStringList(K key) {
        return (List) ((ConfigData) this).getListValue(key);
    }

    @Nonnull
    default List<String> getStringListOrDefault(K key, List<String> def) {
        return (List) ((ConfigData) this).getOrDefault(key, (Object) def);
    }

    @Nullable
    default List<?> getList(K key) {
        return (List) ((ConfigData) this).getListValue(key);
    }

    @Nonnull
    default List<?> getListOrDefault(K key, List<?> def) {
        return (List) ((ConfigData) this).getOrDefault(key, (Object) def);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return (List) ((ConfigData) this).getListValue(key);
    }

    @Nonnull
    default List<Integer> getIntegerListOrDefault(K key, List<Integer> def) {
        return (List) ((ConfigData) this).getOrDefault(key, (Object) def);
    }

    default String getString(K key) {
        Object value = ((ConfigData) this).get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * A Long is returned directly and any other value is parsed from its text, so an Integer 5
     * gives 5L and null gives 0; non-numeric text throws NumberFormatException.
     */
    default long getLong(K key) {
        Object value = ((ConfigData) this).get(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value != null) {
            return Long.parseLong(value.toString());
        }
        return 0L;
    }

    default double getDouble(K key) {
        Object value = ((ConfigData) this).get(key);
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value != null) {
            return Double.parseDouble(value.toString());
        }
        return 0.0;
    }

    /**
     * Values outside the short range, such as 40000, throw NumberFormatException when parsed.
     */
    default short getShort(K key) {
        Object value = ((ConfigData) this).get(key);
        if (value instanceof Short) {
            return (Short) value;
        }
        if (value != null) {
            return Short.parseShort(value.toString());
        }
        return 0;
    }

    /**
     * Only text equal to true, ignoring case, yields true; null and any other text yield false.
     */
    default boolean getBoolean(K key) {
        Object value = ((ConfigData) this).get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Nonnull
    default <T> T getOrDefault(K key, T def) {
        return (T) ((ConfigData) this).getValueOrDefault(key, def);
    }

    @Nonnull
    default Object getValueOrDefault(K key, Object def) {
        // Rejecting a null default up front means the result is never null.
        if (def == null) {
            throw new IllegalArgumentException(MessageCodec.decode("\u00f9\u011b\u011d\u0119\u012e\u0126\u012f\u00dc\u0133\u011f\u012b\u0135\u0126\u00e2\u0126\u0125\u0133\u0134\u0136\u013c\u00e9\u012c\u0130\u00ec\u013b\u0143\u013b\u013c\u00f2",
                    (byte) 27, 65));
        }
        Object value = ((ConfigData) this).get(key);
        return value != null ? value : def;
    }

    /**
     * Because the default is boxed, value is never null here; a stored Long 7 parses to 7, while a
     * Double 2.5 throws NumberFormatException.
     */
    default int getIntOrDefault(K key, int def) {
        Object value = ((ConfigData) this).getValueOrDefault(key, Integer.valueOf(def));
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return Integer.parseInt(value.toString());
    }

    default double getDoubleOrDefault(K key, double def) {
        Object value = ((ConfigData) this).getValueOrDefault(key, Double.valueOf(def));
        if (value instanceof Double) {
            return (Double) value;
        }
        return Double.parseDouble(value.toString());
    }

    default short getShortOrDefault(K key, short def) {
        Object value = ((ConfigData) this).getValueOrDefault(key, Short.valueOf(def));
        if (value instanceof Short) {
            return (Short) value;
        }
        return Short.parseShort(value.toString());
    }

    /**
     * The cast to T is unchecked, so a wrong type surfaces as ClassCastException where the caller
     * assigns the result; a missing key throws IllegalStateException whose message includes the
     * key.
     */
    @Nonnull
    default <T> T getRequired(K key) {
        Object value = ((ConfigData) this).get(key);
        if (value == null) {
            throw new IllegalStateException(StringCodec.decode("\u0114\u012f\u0144\u00ec",
                    (byte) 37, 65) + key
                    + TextCodec.decode("\u0444\u0493\u0495\u049b\u0448\u048f\u0499\u04a0\u049a\u0491\u044f",
                    (byte) 37, 68));
        }
        return (T) value;
    }
}
