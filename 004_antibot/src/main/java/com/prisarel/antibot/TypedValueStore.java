/*
 * Keyed store where implementations supply only a presence check (hasValue) and a lookup
 * (findValue), and every getter goes through getRaw. Plain getters return null, zero or false when
 * no value is present. The Or variants go through getOr, which needs a non-null default. Numeric
 * and boolean getters accept their boxed type directly and otherwise parse the value's toString,
 * so a stored String "42" reads as int 42.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TypedValueStore<K> {
    // Rejects a null key; returns the stored value only when one is present.
    @Nullable
    default Object getRaw(K key) {
        if (key == null) {
            throw new IllegalArgumentException(TextDecoder.F("\u054a\u0565\u057a\u0522\u0566\u0565\u0573\u0574\u0576\u057c\u0529\u056c\u0570\u052c\u057b\u0583\u057b\u057c\u0532", (byte) 67, 70));
        }
        return hasValue(key) ? findValue(key) : null;
    }

    @Nonnull
    default List<Integer> getIntegerListOr(K key, List<Integer> def) {
        return getObjectOr(key, def);
    }

    default boolean getBoolean(K key) {
        Object raw = getRaw(key);
        // A value that is not a Boolean is true only if its text equals "true", ignoring case;
        // otherwise the result is false, including when no value is present.
        return raw instanceof Boolean ? (boolean) raw : raw != null && Boolean.parseBoolean(raw.toString());
    }

    default short getShort(K key) {
        Object raw = getRaw(key);
        if (raw instanceof Short) {
            return (short) raw;
        }
        // Other types are reparsed from their text, so a stored Integer 7 yields 7, but 70000
        // throws NumberFormatException because it is outside the short range.
        return raw != null ? Short.parseShort(raw.toString()) : 0;
    }

    @Nullable
    default <T> T getTyped(K key) {
        // The cast is unchecked, so a wrong value type shows up as a ClassCastException where the
        // caller uses the result, not here.
        return (T) getRaw(key);
    }

    default long getLong(K key) {
        Object raw = getRaw(key);
        if (raw instanceof Long) {
            return (long) raw;
        }
        return raw != null ? Long.parseLong(raw.toString()) : 0L;
    }

    default double getDouble(K key) {
        Object raw = getRaw(key);
        if (raw instanceof Double) {
            return (double) raw;
        }
        return raw != null ? Double.parseDouble(raw.toString()) : 0;
    }

    default long getLongOr(K key, long def) {
        Object raw = getOr(key, def);
        // The primitive default is boxed to a Long, so an absent key returns the default through
        // the first branch.
        return raw instanceof Long ? (long) raw : Long.parseLong(raw.toString());
    }

    @Nullable
    default List<?> getList(K key) {
        return getTyped(key);
    }

    default short getShortOr(K key, short def) {
        Object raw = getOr(key, def);
        return raw instanceof Short ? (short) raw : Short.parseShort(raw.toString());
    }

    @Nullable
    default List<String> getStringList(K key) {
        return getTyped(key);
    }

    @Nonnull
    default List<String> getStringListOr(K key, List<String> def) {
        return getObjectOr(key, def);
    }

    @Nonnull
    default List<?> getListOr(K key, List<?> def) {
        return getObjectOr(key, def);
    }

    @Nonnull
    default <T> T getObjectOr(K key, T def) {
        // Unchecked cast: the result takes the default's static type even if the stored value has
        // another type.
        return (T) getOr(key, def);
    }

    @Nonnull
    default String getStringOr(K key, String def) {
        return getOr(key, def).toString();
    }

    default String getString(K key) {
        Object raw = getRaw(key);
        return raw != null ? raw.toString() : null;
    }

    @Nonnull
    default Object getOr(K key, Object def) {
        // A null default is rejected so that the Or variants can promise a non-null result.
        if (def == null) {
            throw new IllegalArgumentException(StringDecoderC3.D("\u055b\u057d\u057f\u057b\u0590\u0588\u0591\u053e\u0595\u0581\u058d\u0597\u0588\u0544\u0588\u0587\u0595\u0596\u0598\u059e\u054b\u058e\u0592\u054e\u059d\u05a5\u059d\u059e\u0554", (byte) 118, 68));
        }
        Object raw = getRaw(key);
        return raw != null ? raw : def;
    }

    default int getInt(K key) {
        Object raw = getRaw(key);
        if (raw instanceof Integer) {
            return (int) raw;
        }
        // A stored Long 5 parses to 5, but a Double 1.5 gives the text "1.5" and throws
        // NumberFormatException.
        return raw != null ? Integer.parseInt(raw.toString()) : 0;
    }

    /**
     * getRaw calls findValue only for keys that this method reports present.
     */
    boolean hasValue(K key);

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return getTyped(key);
    }

    @Nullable
    Object findValue(K key);

    default double getDoubleOr(K key, double def) {
        Object raw = getOr(key, def);
        return raw instanceof Double ? (double) raw : Double.parseDouble(raw.toString());
    }

    default boolean getBooleanOr(K key, boolean def) {
        Object raw = getOr(key, def);
        return raw instanceof Boolean ? (boolean) raw : Boolean.parseBoolean(raw.toString());
    }

    default int getIntOr(K key, int def) {
        Object raw = getOr(key, def);
        return raw instanceof Integer ? (int) raw : Integer.parseInt(raw.toString());
    }

    @Nonnull
    default <T> T requireValue(K key) {
        Object value = getRaw(key);
        // A key reported present whose lookup returns null also fails here, because getRaw returns
        // null in both cases.
        if (value == null) {
            throw new IllegalStateException(MessageDecryptor.F("\u053a\u0555\u056a\u0512", (byte) 51, 70) + key + StringDecoderC3.D("\u046e\u04bd\u04bf\u04c5\u0472\u04b9\u04c3\u04ca\u04c4\u04bb\u0479", (byte) 51, 68));
        }
        return (T) value;
    }
}
