/*
 * Gives typed read access over a keyed store. Implementors supply only containsKey and lookup, and
 * every default getter goes through getIfPresent, which rejects a null key and returns null for an
 * absent one. Numeric and boolean getters return the stored value when it already has the right
 * boxed type and otherwise parse its toString. A stored String "42" therefore reads as 42, while
 * non-numeric text throws NumberFormatException. The OrDefault variants go through
 * getOrDefaultRaw, which uses the default only when the key is absent or maps to null.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ValueReader<K> {

    boolean containsKey(K key);

    default boolean getBoolean(K key) {
        Object value = getIfPresent(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        // Absent keys read as false, and other values are true only if their text is "true",
        // ignoring case.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    default int getInt(K key) {
        Object value = getIfPresent(key);
        if (value instanceof Integer) {
            return (int) value;
        } else {
            // Absent keys read as 0. A stored Long is parsed from its text rather than cast, so a
            // value outside int range throws NumberFormatException.
            return value != null ? Integer.parseInt(value.toString()) : 0;
        }
    }

    default short getShort(K key) {
        Object value = getIfPresent(key);
        if (value instanceof Short) {
            return (short) value;
        } else {
            // A stored Integer is also parsed from its text, so 40000 throws because it exceeds
            // the short range.
            return value != null ? Short.parseShort(value.toString()) : 0;
        }
    }

    default long getLong(K key) {
        Object value = getIfPresent(key);
        if (value instanceof Long) {
            return (long) value;
        } else {
            return value != null ? Long.parseLong(value.toString()) : 0;
        }
    }

    default double getDouble(K key) {
        Object value = getIfPresent(key);
        if (value instanceof Double) {
            return (double) value;
        } else {
            // Any other Number is parsed from its text, so an Integer 3 becomes 3.0.
            return value != null ? Double.parseDouble(value.toString()) : 0.0D;
        }
    }

    default String getString(K key) {
        Object value = getIfPresent(key);
        return value != null ? value.toString() : null;
    }

    default int getIntOrDefault(K key, int defaultValue) {
        Object value = getOrDefaultRaw(key, defaultValue);
        // The default is boxed to Integer, so for an absent key the cast branch returns it
        // directly. A stored non-numeric value still throws.
        return value instanceof Integer ? (int) value : Integer.parseInt(value.toString());
    }

    default short getShortOrDefault(K key, short defaultValue) {
        Object value = getOrDefaultRaw(key, defaultValue);
        return value instanceof Short ? (short) value : Short.parseShort(value.toString());
    }

    default long getLongOrDefault(K key, long defaultValue) {
        Object value = getOrDefaultRaw(key, defaultValue);
        return value instanceof Long ? (long) value : Long.parseLong(value.toString());
    }

    default double getDoubleOrDefault(K key, double defaultValue) {
        Object value = getOrDefaultRaw(key, defaultValue);
        return value instanceof Double ? (double) value : Double.parseDouble(value.toString());
    }

    default boolean getBooleanOrDefault(K key, boolean defaultValue) {
        Object value = getOrDefaultRaw(key, defaultValue);
        return value instanceof Boolean ? (boolean) value : Boolean.parseBoolean(value.toString());
    }

    @Nonnull
    default String getStringOrDefault(K key, String defaultValue) {
        // Cannot return null, because getOrDefaultRaw rejects a null default and toString is
        // called on either the stored value or the default.
        return getOrDefaultRaw(key, defaultValue).toString();
    }

    @Nullable
    Object lookup(K key);

    @Nonnull
    default Object getOrDefaultRaw(K key, Object defaultValue) {
        // A null default is rejected so that the result is never null, as the @Nonnull contract
        // requires.
        if (defaultValue == null) {
            throw new IllegalArgumentException(StringDecoder.decode(
                "\u0181\u01a3\u01a5\u01a1\u01b6\u01ae\u01b7\u0164\u01bb\u01a7\u01b3\u01bd\u01ae\u016a\u01ae\u01ad\u01bb\u01bc\u01be\u01c4\u0171\u01b4\u01b8\u0174\u01c3\u01cb\u01c3\u01c4\u017a",
                (byte) 95, 65));
        } else {
            Object object = getIfPresent(key);
            return object != null ? object : defaultValue;
        }
    }

    @Nonnull
    default <T> T getOrDefault(K key, T defaultValue) {
        // Unchecked cast: a stored value of another type is not caught here and fails only where
        // the caller uses it as T.
        return (T) getOrDefaultRaw(key, defaultValue);
    }

    @Nullable
    default Object getIfPresent(K key) {
        if (key == null) {
            throw new IllegalArgumentException(TextDecoder.decode(
                "\u055b\u0576\u058b\u0533\u0577\u0576\u0584\u0585\u0587\u058d\u053a\u057d\u0581\u053d\u058c\u0594\u058c\u058d\u0543",
                (byte) 84, 69));
        } else {
            // containsKey is checked first, so lookup is called only for keys the store reports as
            // present.
            return containsKey(key) ? lookup(key) : null;
        }
    }

    @Nonnull
    default <T> T getRequired(K key) {
        Object object = getIfPresent(key);
        if (object == null) {
            // The exception message places the key between two decoded text pieces.
            throw new IllegalStateException(MessageDecoder.decode("\u0484\u049f\u04b4\u045c",
                (byte) 44, 67) + key + LabelDecoder.decode(
                "\u0508\u0557\u0559\u055f\u050c\u0553\u055d\u0564\u055e\u0555\u0513",
                (byte) 44, 70));
        } else {
            return (T) object;
        }
    }

    @Nonnull
    default List<?> getListOrDefault(K key, List<?> defaultValue) {
        // The list is returned as stored, without checking its elements, so a wrong element type
        // only fails when those elements are read.
        return getOrDefault(key, defaultValue);
    }

    @Nonnull
    default List<String> getStringListOrDefault(K key, List<String> defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    @Nonnull
    default List<Integer> getIntegerListOrDefault(K key, List<Integer> defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    @Nullable
    default List<?> getList(K key) {
        // Throws ClassCastException if the stored value is not a List, and returns null for an
        // absent key.
        return (List<?>) getObject(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return (List<String>) getObject(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return (List<Integer>) getObject(key);
    }

    @Nullable
    default <T> T getObject(K key) {
        return (T) getIfPresent(key);
    }

}
