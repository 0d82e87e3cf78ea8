/*
 * Reads typed settings from a key-value source through two abstract hooks, hasValue and readRaw.
 * Every getter goes through getRawValue, which rejects a null key and calls readRaw only after
 * hasValue confirms the key. Getters without a default return 0, false or null for an absent key.
 * Getters with a default go through getObjectOr, which refuses a null default. A value of a
 * different boxed type is parsed from its toString form, so a stored string "42" still yields the
 * int 42.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigReader<K> {

    @Nullable
    Object readRaw(K key);

    boolean hasValue(K key);

    @Nonnull
    default String getString(K key, String defaultValue) {
        return getObjectOr(key, defaultValue).toString();
    }

    @Nonnull
    default List<?> getAnyList(K key, List<?> defaultValue) {
        return getOr(key, defaultValue);
    }

    /**
     * The element type is not checked. A list holding other element types is returned as it is and
     * fails only when an element is used as a String.
     */
    @Nullable
    default List<String> getStringList(K key) {
        return getObject(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return getObject(key);
    }

    /**
     * A stored Integer is not a Double, so it takes the parse path: 3 becomes "3" and then 3.0. A
     * string that cannot be parsed throws NumberFormatException.
     */
    default double getDoubleValue(K key) {
        Object value = getRawValue(key);
        if (value instanceof Double) {
            return (Double) value;
        } else if (value != null) {
            return Double.parseDouble(value.toString());
        }
        return 0;
    }

    /**
     * A non-Boolean value counts as true only if its text equals "true", ignoring case. Any other
     * text, or an absent key, gives false.
     */
    default boolean getBooleanValue(K key) {
        Object value = getRawValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else return value != null && Boolean.parseBoolean(value.toString());
    }

    default String getText(K key) {
        Object value = getRawValue(key);
        return value != null ? value.toString() : null;
    }

    default long getLongValue(K key) {
        Object value = getRawValue(key);
        if (value instanceof Long) {
            return (Long) value;
        } else if (value != null) {
            return Long.parseLong(value.toString());
        }
        return 0;
    }

    @Nullable
    default List<?> getListOrNull(K key) {
        return getObject(key);
    }

    @Nullable
    default Object getRawValue(K key) {
        // The null key is refused before hasValue runs, so implementations of hasValue and readRaw
        // never receive null.
        if (key == null) {
            throw new IllegalArgumentException(ChannelStringsC.decode("\u0532\u054d\u0562\u050a\u054e\u054d\u055b\u055c\u055e\u0564\u0511\u0554\u0558\u0514\u0563\u056b\u0563\u0564\u051a", (byte) 43, 69));
        }
        return hasValue(key) ? readRaw(key) : null;
    }

    default long getLong(K key, long defaultValue) {
        // The primitive default is autoboxed. A missing key therefore returns the boxed default
        // through the instanceof branch, while a stored Integer 5 fails the Long check and is
        // parsed from "5".
        Object value = getObjectOr(key, defaultValue);
        if (value instanceof Long) {
            return (Long) value;
        } else return Long.parseLong(value.toString());
    }

    default boolean getBoolean(K key, boolean defaultValue) {
        Object value = getObjectOr(key, defaultValue);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else return Boolean.parseBoolean(value.toString());
    }

    @Nonnull
    default List<Integer> getIntegerList(K key, List<Integer> defaultValue) {
        return getOr(key, defaultValue);
    }

    @Nonnull
    default List<String> getStringListOr(K key, List<String> defaultValue) {
        return getOr(key, defaultValue);
    }

    @Nonnull
    default Object getObjectOr(K key, Object defaultValue) {
        // Refusing a null default keeps the result non-null, because an absent or null raw value
        // falls back to the default.
        if (defaultValue == null) {
            throw new IllegalArgumentException(ErrorMessageDecoder.decode("\u0541\u0563\u0565\u0561\u0576\u056e\u0577\u0524\u057b\u0567\u0573\u057d\u056e\u052a\u056e\u056d\u057b\u057c\u057e\u0584\u0531\u0574\u0578\u0534\u0583\u058b\u0583\u0584\u053a", (byte) 65, 69));
        }
        Object value = getRawValue(key);
        return value != null ? value : defaultValue;
    }

    @Nonnull
    default <T> T getOr(K key, T defaultValue) {
        // The cast is unchecked and erased. A stored value of another type raises
        // ClassCastException only where the caller uses the result, not here.
        return (T) getObjectOr(key, defaultValue);
    }

    default double getDouble(K key, double defaultValue) {
        Object value = getObjectOr(key, defaultValue);
        if (value instanceof Double) {
            return (Double) value;
        } else return Double.parseDouble(value.toString());
    }

    default int getInt(K key, int defaultValue) {
        Object base = getObjectOr(key, defaultValue);
        if (base instanceof Integer) {
            return (Integer) base;
        } else return Integer.parseInt(base.toString());
    }

    default int getIntValue(K key) {
        Object obj = getRawValue(key);
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj != null) {
            return Integer.parseInt(obj.toString());
        }
        return 0;
    }

    default short getShortOr(K key, short defaultValue) {
        Object base = getObjectOr(key, defaultValue);
        if (base instanceof Short) {
            return (Short) base;
        } else return Short.parseShort(base.toString());
    }

    /**
     * An absent key gives 0. A stored Integer 40000 is outside the short range, so parseShort
     * throws NumberFormatException.
     */
    default short getShort(K key) {
        Object base = getRawValue(key);
        if (base instanceof Short) {
            return (Short) base;
        } else if (base != null) {
            return Short.parseShort(base.toString());
        }
        return 0;
    }

    @Nullable
    default <T> T getObject(K key) {
        return (T) getRawValue(key);
    }

    @Nonnull
    default <T> T getRequired(K key) {
        // Unlike getObject, an absent key is an error here. The exception message includes the
        // key's toString.
        Object value = getRawValue(key);
        if (value == null) {
            throw new IllegalStateException(StringDecoderC.decode("\u01aa\u01c5\u01da\u0182", (byte) 112, 65) + key + StringDecoderB.decode("\u054c\u059b\u059d\u05a3\u0550\u0597\u05a1\u05a8\u05a2\u0599\u0557", (byte) 112, 69));
        }
        return (T) value;
    }
}
