package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an abstract manner to access the configuration.
 */
public interface ConfigAccessor<K> {

    /**
     * Checks if a key is set.
     *
     * @param key the key to check
     * @return true if the key exists, false if no corresponding configuration value is set
     */
    boolean hasValue(K key);

    /**
     * Get an Object from the config.
     *
     * @param key the key
     * @return the object or null if it doesn't exist
     */
    @Nullable
    Object getRawValue(K key);

    /**
     * Get a boolean.
     *
     * @param key the key
     * @return the value
     */
    default boolean getBoolean(K key) {
        Object value = findValue(key);
        // Missing keys and any text other than "true", ignoring case, both read as false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Get a Long.
     *
     * @param key the key
     * @return the value
     */
    default long getLong(K key) {
        Object value = findValue(key);
        return value instanceof Long ? (Long) value : value != null ? Long.parseLong(value.toString()) : 0;
    }

    /**
     * Get an int.
     *
     * @param key the key
     * @return the value
     */
    default int getInt(K key) {
        Object value = findValue(key);
        // Missing keys yield 0, not an exception. Other types go through toString and parsing, so
        // a String "7" yields 7 and a Long beyond int range throws NumberFormatException.
        return value instanceof Integer ? (Integer) value : value != null ? Integer.parseInt(value.toString()) : 0;
    }

    /**
     * Get a short.
     *
     * @param key the key
     * @return the value
     */
    default short getShort(K key) {
        Object value = findValue(key);
        // The text must fit a short, so a stored 40000 throws NumberFormatException instead of
        // wrapping.
        return value instanceof Short ? (Short) value : value != null ? Short.parseShort(value.toString()) : 0;
    }

    /**
     * Get a double.
     *
     * @param key the key
     * @return the value
     */
    default double getDouble(K key) {
        Object value = findValue(key);
        // An Integer 3 stored here is read back as 3.0 through its text "3".
        return value instanceof Double ? (Double) value : value != null ? Double.parseDouble(value.toString()) : 0.0D;
    }

    /**
     * Get a string.
     *
     * @param key the key
     * @return the value
     */
    default String getString(K key) {
        Object value = findValue(key);
        // Returns null for a missing key. Use the overload with a default for a non-null result.
        return value != null ? value.toString() : null;
    }

    /**
     * Get the object or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value, must not be null
     * @return the object or the default value
     * @throws IllegalArgumentException if the default value is null
     */
    @Nonnull
    default Object getOrDefault(K key, Object defaultValue) {
        // Rejecting a null default is what lets this method and the defaulted getters promise a
        // non-null result.
        if (defaultValue == null) {
            throw new IllegalArgumentException(StringDecoder.decode("\u0444\u0466\u0468\u0464\u0479\u0471\u047a\u0427\u047e\u046a\u0476\u0480\u0471\u042d\u0471\u0470\u047e\u047f\u0481\u0487\u0434\u0477\u047b\u0437\u0486\u048e\u0486\u0487\u043d",
                    (byte) 25, 67));
        }
        Object value = findValue(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Get the object or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value, must not be null
     * @return the object or the default value
     */
    @Nonnull
    default <T> T getTypedOrDefault(K key, T defaultValue) {
        // The cast is unchecked, so a stored value of another type is only detected where the
        // caller uses the result.
        return (T) getOrDefault(key, (Object) defaultValue);
    }

    /**
     * Get a boolean or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the boolean or the default value
     */
    default boolean getBoolean(K key, boolean defaultValue) {
        // Unlike the single-argument getBoolean, a missing key yields the given default rather
        // than false.
        Object obj = getOrDefault(key, defaultValue);
        return obj instanceof Boolean ? (Boolean) obj : Boolean.parseBoolean(obj.toString());
    }

    /**
     * Get an int or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the int or the default value
     */
    default int getInt(K key, int defaultValue) {
        // When the key is missing, the boxed default already matches the instanceof test. A stored
        // value of another type is parsed from its text, so an Integer 5 read by getLong gives 5L,
        // while "abc" throws NumberFormatException.
        Object obj = getOrDefault(key, defaultValue);
        return obj instanceof Integer ? (Integer) obj : Integer.parseInt(obj.toString());
    }

    /**
     * Get a Long or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the Long or the default value
     */
    default long getLong(K key, long defaultValue) {
        Object obj = getOrDefault(key, defaultValue);
        return obj instanceof Long ? (Long) obj : Long.parseLong(obj.toString());
    }

    /**
     * Get a short or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the short or the default value
     */
    default short getShort(K key, short defaultValue) {
        Object obj = getOrDefault(key, defaultValue);
        return obj instanceof Short ? (Short) obj : Short.parseShort(obj.toString());
    }

    /**
     * Get a double or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the double or the default value
     */
    default double getDouble(K key, double defaultValue) {
        Object obj = getOrDefault(key, defaultValue);
        return obj instanceof Double ? (Double) obj : Double.parseDouble(obj.toString());
    }

    /**
     * Get a String or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the String or the default value
     */
    @Nonnull
    default String getString(K key, String defaultValue) {
        Object obj = getOrDefault(key, defaultValue);
        return obj.toString();
    }

    /**
     * Get a list or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the list or the default value
     */
    @Nonnull
    default List<?> getList(K key, List<?> defaultValue) {
        Object obj = getTypedOrDefault(key, defaultValue);
        // A stored value that is not a List throws ClassCastException here. Element types are
        // never checked.
        return (List<?>) obj;
    }

    /**
     * Get an Integer list or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the list or the default value
     */
    @Nonnull
    default List<Integer> getIntegerList(K key, List<Integer> defaultValue) {
        Object obj = getTypedOrDefault(key, defaultValue);
        return (List<Integer>) obj;
    }

    /**
     * Get a list or the provided default value if it doesn't exist.
     *
     * @param key          the key
     * @param defaultValue default value
     * @return the list or the default value
     */
    @Nonnull
    default List<String> getStringList(K key, List<String> defaultValue) {
        Object obj = getTypedOrDefault(key, defaultValue);
        return (List<String>) obj;
    }

    /**
     * Require a certain object.
     *
     * @param key the key
     * @return the non null value
     */
    @Nonnull
    default <T> T require(K key) {
        Object value = findValue(key);
        if (value == null) {
            throw new IllegalStateException(MessageDecoder.decode("\u0172\u018d\u01a2\u014a",
                    (byte) 84, 65) + key
                    + LiteralDecoder.decode("\u0530\u057f\u0581\u0587\u0534\u057b\u0585\u058c\u0586\u057d\u053b",
                    (byte) 84, 69));
        } else {
            // Unchecked cast: a type mismatch surfaces at the caller, not in this method.
            return (T) value;
        }
    }

    /**
     * Unchecked get. Will not validate the type of the value.
     *
     * @param key the key
     * @return the object (unchecked)
     */
    @Nullable
    default <T> T getUnchecked(K key) {
        return (T) findValue(key);
    }

    /**
     * Looks up the raw value of a key, or null if the key is not set.
     */
    @Nullable
    default Object findValue(K key) {
        // A null key is rejected outright rather than treated as missing, so every getter below
        // throws IllegalArgumentException on a null key.
        if (key == null) {
            throw new IllegalArgumentException(TextDecoder.decode("\u04e1\u04fc\u0511\u04b9\u04fd\u04fc\u050a\u050b\u050d\u0513\u04c0\u0503\u0507\u04c3\u0512\u051a\u0512\u0513\u04c9",
                    (byte) 75, 68));
        } else {
            // hasValue is checked first, so getRawValue is only asked for keys that are set, and
            // unset keys read as null here.
            return hasValue(key) ? getRawValue(key) : null;
        }
    }

    @Nullable
    default List<?> getList(K key) {
        // Null when the key is missing. A non-list value throws ClassCastException.
        return (List<?>) getUnchecked(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return (List<String>) getUnchecked(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return (List<Integer>) getUnchecked(key);
    }
}
