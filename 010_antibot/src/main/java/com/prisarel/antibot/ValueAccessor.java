/*
 * Typed reads over any keyed store are built on just two calls: getRaw and contains. Every getter
 * goes through getObject, so an absent key reads as null. The OrZero, OrNull and OrFalse variants
 * map that null to a fixed fallback. The defaulted variants go through getOrElse, which
 * substitutes the caller's default. A value that is not already the wanted boxed type is parsed
 * from its toString text.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ValueAccessor<K> {
    @Nullable
    Object getRaw(K key);

    boolean contains(K key);

    @Nullable
    default Object getObject(K key) {
        // A null key is rejected here, so getRaw and contains never receive one; contains is asked
        // first, so getRaw is only called for keys it reports present.
        if (key == null) throw new IllegalArgumentException(MessageCipher.unscramble("", (byte) 60, 68));
        return contains(key) ? getRaw(key) : null;
    }

    default boolean getBooleanOrFalse(K key) {
        Object value = getObject(key);
        // Text is parsed with Boolean.parseBoolean, so "TRUE" or "true" gives true and any other
        // text, or an absent key, gives false.
        if (value instanceof Boolean) return (boolean) value;
        else return value != null && Boolean.parseBoolean(value.toString());
    }

    default double getDoubleOrZero(K key) {
        Object value = getObject(key);
        // A stored Integer 5 is not a Double, so it is parsed from "5" as 5.0; text such as "abc"
        // throws NumberFormatException.
        if (value instanceof Double) return (double) value;
        else return value != null ? Double.parseDouble(value.toString()) : 0.0d;
    }

    default int getIntOrZero(K key) {
        Object value = getObject(key);
        // A stored Double 5.0 fails this check and its text "5.0" makes Integer.parseInt throw
        // NumberFormatException.
        if (value instanceof Integer) return (int) value;
        else return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    default String getStringOrNull(K key) {
        Object value = getObject(key);
        return value != null ? value.toString() : null;
    }

    default short getShortOrZero(K key) {
        Object value = getObject(key);
        if (value instanceof Short) return (short) value;
        else return value != null ? Short.parseShort(value.toString()) : 0;
    }

    default long getLongOrZero(K key) {
        Object value = getObject(key);
        if (value instanceof Long) return (long) value;
        else return value != null ? Long.parseLong(value.toString()) : 0L;
    }

    @Nullable
    default List<?> getListOrNull(K key) {
        return getUnchecked(key);
    }

    @Nonnull
    default List<?> getList(K key, List<?> defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    @Nullable
    default <T> T getUnchecked(K key) {
        // The cast is unchecked and list elements are never inspected, so a wrong element type
        // only fails where the caller uses it.
        return (T) getObject(key);
    }

    @Nullable
    default List<String> getStringListOrNull(K key) {
        return getUnchecked(key);
    }

    @Nonnull
    default List<String> getStringList(K key, List<String> defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    @Nullable
    default List<Integer> getIntegerListOrNull(K key) {
        return getUnchecked(key);
    }

    @Nonnull
    default List<Integer> getIntegerList(K key, List<Integer> defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    @Nonnull
    default <T> T getOrDefault(K key, T defaultValue) {
        return (T) getOrElse(key, defaultValue);
    }

    @Nonnull
    default Object getOrElse(K key, Object defaultValue) {
        // Rejecting a null default is what lets this method and its callers promise a non-null
        // result.
        if (defaultValue == null) throw new IllegalArgumentException(ConstantDecoder.unscramble("", (byte) 49, 68));
        Object value = getObject(key);
        return value != null ? value : defaultValue;
    }

    @Nonnull
    default String getString(K key, String defaultValue) {
        return getOrElse(key, defaultValue).toString();
    }

    default double getDouble(K key, double defaultValue) {
        // The default is boxed to a Double here, so an absent key returns it directly; a stored
        // Integer 3 is parsed from "3" as 3.0.
        Object value = getOrElse(key, defaultValue);
        if (value instanceof Double) return (double) value;
        else return Double.parseDouble(value.toString());
    }

    default boolean getBoolean(K key, boolean defaultValue) {
        Object value = getOrElse(key, defaultValue);
        if (value instanceof Boolean) return (boolean) value;
        else return Boolean.parseBoolean(value.toString());
    }

    default int getInt(K key, int defaultValue) {
        Object value = getOrElse(key, defaultValue);
        if (value instanceof Integer) return (int) value;
        else return Integer.parseInt(value.toString());
    }

    default long getLong(K key, long defaultValue) {
        Object value = getOrElse(key, defaultValue);
        if (value instanceof Long) return (long) value;
        else return Long.parseLong(value.toString());
    }

    default short getShort(K key, short defaultValue) {
        Object value = getOrElse(key, defaultValue);
        if (value instanceof Short) return (short) value;
        else return Short.parseShort(value.toString());
    }

    @Nonnull
    default <T> T getRequired(K key) {
        Object value = getObject(key);
        // An absent key and a key whose raw value is null both end here; the cast to T is
        // unchecked.
        if (value == null) throw new IllegalStateException(TextUnscrambler.unscramble("", (byte) 47, 68) + key + StringUnmasker.unmask("", (byte) 47, 70));
        else return (T) value;
    }
}
