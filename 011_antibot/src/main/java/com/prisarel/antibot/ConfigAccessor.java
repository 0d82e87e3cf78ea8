/*
 * Typed read access over a key-value store whose implementer supplies only contains and getRaw;
 * get gates getRaw behind contains and rejects a null key, and every typed getter builds on get or
 * getOrDefault. Getters without a default return null for absent keys when they return objects,
 * and zero or false when they return primitives. Variants that take a default substitute it for an
 * absent or null value, and that default must not be null. Primitive getters accept the matching
 * boxed type directly or any value whose text parses, so a stored string "42" reads as int 42,
 * while list getters cast without checking element types.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigAccessor<K> {

    boolean contains(K k);

    @Nullable Object getRaw(K k);

    default @Nullable Object get(K k) {
        if (k == null) {
            throw new IllegalArgumentException(StringDecoder14.decode(
                "\u042d\u0448\u045d\u0405\u0449\u0448\u0456\u0457\u0459\u045f\u040c\u044f\u0453\u040f\u045e\u0466\u045e\u045f\u0415",
                (byte) 15, 68));
        }
        // getRaw is consulted only for keys that contains reports, so an implementer may assume
        // the key exists there; a present key mapped to null still yields null.
        return contains(k) ? getRaw(k) : null;
    }

    default @Nullable List<String> getStringList(K k) {
        return getAny(k);
    }

    default @Nonnull List<String> getStringList(K k, List<String> defaultValue) {
        return getOrDefaultAs(k, defaultValue);
    }

    default String getString(K k) {
        Object value = get(k);
        return value != null ? value.toString() : null;
    }

    /**
     * getOrDefault rejects a null defaultValue, so this never returns null; stored values that are
     * not strings are converted with toString.
     */
    default @Nonnull String getString(K k, String defaultValue) {
        return getOrDefault(k, defaultValue).toString();
    }

    default boolean getBoolean(K key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        // Values that are not Boolean go through Boolean.parseBoolean, so only text equal to
        // "true" ignoring case gives true; the string "yes" or Integer 1 both give false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    default boolean getBoolean(K key, boolean defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        return Boolean.parseBoolean(value.toString());
    }

    default short getShort(K key) {
        Object value = get(key);
        if (value instanceof Short) {
            return (short) value;
        }
        // A value of another type, such as Integer 5, is parsed from its text "5"; text out of
        // short range or not an integer, like "1.5", throws NumberFormatException.
        return value != null ? Short.parseShort(value.toString()) : 0;
    }

    default short getShort(K key, short defaultValue) {
        // The default is autoboxed to Short, so for an absent key it returns through the
        // instanceof branch without parsing.
        Object value = getOrDefault(key, defaultValue);
        if (value instanceof Short) {
            return (short) value;
        }
        return Short.parseShort(value.toString());
    }

    default int getInt(K key) {
        Object value = get(key);
        if (value instanceof Integer) {
            return (int) value;
        }
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    default int getInt(K key, int defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        if (value instanceof Integer) {
            return (int) value;
        }
        return Integer.parseInt(value.toString());
    }

    default long getLong(K key) {
        Object value = get(key);
        if (value instanceof Long) {
            return (long) value;
        }
        return value != null ? Long.parseLong(value.toString()) : 0L;
    }

    default long getLong(K key, long defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        if (value instanceof Long) {
            return (long) value;
        }
        return Long.parseLong(value.toString());
    }

    default double getDouble(K key) {
        Object value = get(key);
        if (value instanceof Double) {
            return (double) value;
        }
        return value != null ? Double.parseDouble(value.toString()) : 0D;
    }

    default double getDouble(K key, double defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        if (value instanceof Double) {
            return (double) value;
        }
        return Double.parseDouble(value.toString());
    }

    default @Nullable <T> T getAny(K k) {
        // Unchecked cast: a type mismatch surfaces as ClassCastException where the caller uses the
        // result, not inside this method.
        return (T) get(k);
    }

    default @Nonnull <T> T getOrDefaultAs(K k, T defaultValue) {
        return (T) getOrDefault(k, (Object) defaultValue);
    }

    default @Nonnull Object getOrDefault(K k, Object defaultValue) {
        // A null default is refused because the result is declared non-null; when a stored value
        // exists it always wins over the default.
        if (defaultValue == null) {
            throw new IllegalArgumentException(StringDecoderB.decode(
                "\u00d7\u00f9\u00fb\u00f7\u010c\u0104\u010d\u00ba\u0111\u00fd\u0109\u0113\u0104\u00c0\u0104\u0103\u0111\u0112\u0114\u011a\u00c7\u010a\u010e\u00ca\u0119\u0121\u0119\u011a\u00d0",
                (byte) 10, 66));
        }
        Object value = get(k);
        return value != null ? value : defaultValue;
    }

    /**
     * Throws IllegalStateException with the key embedded in the message whenever get yields null,
     * whether the key is absent or maps to null.
     */
    default @Nonnull <T> T require(K key) {
        Object value = get(key);
        if (value == null) {
            throw new IllegalStateException(StringDecoderC.decode(
                "\u012a\u0145\u015a\u0102",
                (byte) 48, 66) + key +
                DescriptorDecoder2.decode(
                    "\u00ff\u014e\u0150\u0156\u0103\u014a\u0154\u015b\u0155\u014c\u010a",
                    (byte) 48, 66));
        }
        return (T) value;
    }

    default @Nonnull List<?> getList(K k, List<?> defaultValue) {
        return getOrDefaultAs(k, defaultValue);
    }

    default @Nullable List<?> getList(K k) {
        return getAny(k);
    }

    default @Nullable List<Integer> getIntegerList(K k) {
        return getAny(k);
    }

    default @Nonnull List<Integer> getIntegerList(K k, List<Integer> defaultValue) {
        return getOrDefaultAs(k, defaultValue);
    }
}
