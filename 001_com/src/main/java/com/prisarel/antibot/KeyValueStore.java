/*
 * Typed accessors built on two primitives an implementer supplies, has and getRawValue, with
 * findValue as the single lookup all others use. The methods taking only a key return zero, false
 * or null when nothing is stored, while those taking a default go through valueOrDefault and
 * return that default instead. A stored value of exactly the requested boxed type is returned as
 * is; anything else is turned into text and parsed. For example a stored String "12" gives 12 from
 * getInt, but a stored Double 3.0 gives "3.0" and Integer.parseInt throws NumberFormatException.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface KeyValueStore<K> {

    @Nonnull
    default List<?> getList(K key, List<?> fallback) {
        return getOrDefault(key, fallback);
    }

    @Nullable
    default <T> T getObject(K key) {
        // Unchecked cast: a stored value of the wrong type surfaces as ClassCastException where
        // the caller uses it, not here.
        return (T) findValue(key);
    }

    default double getDouble(K key, double def) {
        Object value = valueOrDefault(key, def);
        // An Integer 5 stored under this key parses from "5" to 5.0 rather than failing the
        // instanceof test.
        return value instanceof Double ? (double) value : Double.parseDouble(value.toString());
    }

    default int getIntValue(K key) {
        Object value = findValue(key);
        if (value instanceof Integer) {
            return (int) value;
        }
        // Absent values yield 0, so a caller cannot tell a missing key from a stored zero.
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    @Nonnull
    default Object valueOrDefault(K key, Object def) {
        // Primitive defaults are autoboxed and never null, so this check only fires through
        // getString, getOrDefault and the list getters.
        if (def == null) {
            throw new IllegalArgumentException(TextCipher.decode("\u01a3\u01c5\u01c7\u01c3\u01d8\u01d0\u01d9\u0186\u01dd\u01c9\u01d5\u01df\u01d0\u018c\u01d0\u01cf\u01dd\u01de\u01e0\u01e6\u0193\u01d6\u01da\u0196\u01e5\u01ed\u01e5\u01e6\u019c", (byte) 112, 65));
        }
        Object value = findValue(key);
        return value != null ? value : def;
    }

    default int getInt(K key, int def) {
        Object value = valueOrDefault(key, def);
        // A stored Long 7 parses from "7", but one beyond the int range throws
        // NumberFormatException.
        return value instanceof Integer ? (int) value : Integer.parseInt(value.toString());
    }

    @Nullable
    Object getRawValue(K key);

    default short getShort(K key, short def) {
        Object value = valueOrDefault(key, def);
        return value instanceof Short ? (short) value : Short.parseShort(value.toString());
    }

    default String getStringValue(K key) {
        Object value = findValue(key);
        return value != null ? value.toString() : null;
    }

    default double getDoubleValue(K key) {
        Object value = findValue(key);
        if (value instanceof Double) {
            return (double) value;
        }
        return value != null ? Double.parseDouble(value.toString()) : 0.0;
    }

    @Nonnull
    default List<String> getStringList(K key, List<String> fallback) {
        return getOrDefault(key, fallback);
    }

    @Nullable
    default List<String> getStringListValue(K key) {
        return getObject(key);
    }

    default boolean getBooleanValue(K key) {
        Object value = findValue(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        // Boolean.parseBoolean returns true only for the text "true" in any case, so values such
        // as "yes" or 1 read as false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Nonnull
    default <T> T getOrDefault(K key, T val) {
        return (T) valueOrDefault(key, val);
    }

    @Nonnull
    default String getString(K key, String def) {
        return valueOrDefault(key, def).toString();
    }

    default short getShortValue(K key) {
        Object value = findValue(key);
        if (value instanceof Short) {
            return (short) value;
        }
        return value != null ? Short.parseShort(value.toString()) : 0;
    }

    @Nonnull
    default List<Integer> getIntegerList(K key, List<Integer> fallback) {
        return getOrDefault(key, fallback);
    }

    default long getLong(K key, long def) {
        Object value = valueOrDefault(key, def);
        return value instanceof Long ? (long) value : Long.parseLong(value.toString());
    }

    @Nullable
    default Object findValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException(StringDecrypterC.decode("\u0584\u059f\u05b4\u055c\u05a0\u059f\u05ad\u05ae\u05b0\u05b6\u0563\u05a6\u05aa\u0566\u05b5\u05bd\u05b5\u05b6\u056c", (byte) 125, 69));
        }
        // Consulting has first lets an implementation tell a missing key apart from one whose raw
        // value may itself be null.
        return has(key) ? getRawValue(key) : null;
    }

    default boolean getBoolean(K key, boolean def) {
        Object value = valueOrDefault(key, def);
        return value instanceof Boolean ? (boolean) value : Boolean.parseBoolean(value.toString());
    }

    boolean has(K key);

    default long getLongValue(K key) {
        Object value = findValue(key);
        if (value instanceof Long) {
            return (long) value;
        }
        return value != null ? Long.parseLong(value.toString()) : 0L;
    }

    @Nullable
    default List<?> getListValue(K key) {
        return getObject(key);
    }

    @Nullable
    default List<Integer> getIntegerListValue(K key) {
        return getObject(key);
    }

    @Nonnull
    default <T> T getRequired(K key) {
        Object value = findValue(key);
        if (value == null) {
            // The message embeds the key's toString between the two text pieces.
            throw new IllegalStateException(HintText.decode("\u0555\u0570\u0585\u052d", (byte) 78, 70) + key + StringDecoderAlpha.decode("\u04bf\u050e\u0510\u0516\u04c3\u050a\u0514\u051b\u0515\u050c\u04ca", (byte) 78, 67));
        }
        return (T) value;
    }

}
