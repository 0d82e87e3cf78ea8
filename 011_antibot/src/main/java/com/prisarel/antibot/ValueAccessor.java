package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed access to values looked up by key, with {@link TextFormatter} placeholder
 * substitution applied to string and list-of-string values.
 */
public interface ValueAccessor {

    /**
     * Returns the value for {@code key} as a plain object.
     *
     * @param key the key to look up
     * @return the value
     */
    default Object getRawValue(PathKey key) {
        return getTypedValue(key);
    }

    /**
     * Returns the value for {@code key} as an integer.
     *
     * @param key the key to look up
     * @return the integer value
     */
    default int getInt(PathKey key) {
        return (Integer) getTypedValue(key);
    }

    /**
     * Returns the value for {@code key} as a 16-bit integer.
     *
     * @param key the key to look up
     * @return the short value
     */
    default short getShort(PathKey key) {
        return (Short) getTypedValue(key);
    }

    /**
     * Returns the value for {@code key} as a long integer.
     *
     * @param key the key to look up
     * @return the long value
     */
    default long getLong(PathKey key) {
        return (Long) getTypedValue(key);
    }

    default double getDouble(PathKey key) {
        return (Double) getTypedValue(key);
    }

    /**
     * Returns the value for {@code key} as a boolean.
     *
     * @param key the key to look up
     * @return the boolean value
     */
    default boolean getBoolean(PathKey key) {
        return (Boolean) getTypedValue(key);
    }

    default List<?> getRawList(PathKey key) {
        return getTypedValue(key);
    }

    default List<Integer> getIntegerList(PathKey key) {
        return getTypedValue(key);
    }

    /**
     * Returns an independent, mutable copy of the integer list for {@code key}.
     *
     * @param key the key to look up
     * @return a new list populated from the current value
     */
    default List<Integer> copyIntegerList(PathKey key) {
        return new ArrayList<>(getIntegerList(key));
    }

    default List<?> copyList(PathKey key) {
        return new ArrayList<>(getRawList(key));
    }

    Object fetchRawValue();

    /**
     * Looks up the value for {@code key}, falling back to {@link #fetchRawValue()}.
     *
     * @param key the key to look up
     * @return the value
     * @throws IllegalArgumentException if neither lookup yields a value
     */
    default <T> T getTypedValue(PathKey key) {
        Object value = ValueResolver.resolve(this, key);
        if (value == null) {
            value = fetchRawValue();
            if (value == null) {
                throw new IllegalArgumentException(EncryptedStrings.decrypt("", (byte) 111, 67));
            }

        }
        return (T) value;
    }

    /**
     * Returns the formatted string value for {@code key}.
     *
     * @param key the key to look up
     * @param replacements placeholder replacements passed to {@link TextFormatter}
     * @return the formatted string
     */
    default String getString(PathKey key, Object... replacements) {
        return TextFormatter.formatTemplate(getTypedValue(key), replacements);
    }

    /**
     * Returns the formatted string list for {@code key}.
     *
     * @param key the key to look up
     * @param replacements placeholder substitutions (see {@link #getString})
     * @return the stored list when no entry changed, otherwise a new list of the formatted entries
     */
    default List<String> getStringList(PathKey key, Object... replacements) {
        List<String> list = getTypedValue(key);
        if (replacements != null && replacements.length > 0) {
            String[] array = list.toArray(new String[0]);
            boolean changed = false;
            for (int i = 0; i < array.length; i++) {
                String raw = array[i];
                String formatted = TextFormatter.formatTemplate(raw, replacements);
                if (!changed && !raw.equals(formatted)) {
                    changed = true;
                }
                array[i] = formatted;
            }
            if (changed) {
                return WrappedList.of(array);
            }
        }
        return list;
    }

    /**
     * Returns an independent, mutable copy of the formatted string list for {@code key}.
     *
     * @param key the key to look up
     * @param replacements placeholder substitutions (see {@link #getString(PathKey, Object...)})
     * @return a new list populated from the formatted value
     */
    default List<String> copyStringList(PathKey key, Object... replacements) {
        return new ArrayList<>(getStringList(key, replacements));
    }

    /**
     * Returns the {@link TextLines} source backing this accessor.
     *
     * @return the source
     */
    TextLines getSource();

    /**
     * Returns the key used by the no-argument getters.
     *
     * @return the key
     */
    PathKey getKey();

    int getIndex();

    /**
     * Hook for transforming a value; returns it unchanged by default.
     *
     * @param accessor the accessor the value belongs to
     * @param value the value
     * @return the processed value
     */
    default Object postProcess(ValueAccessor accessor, Object value) {
        return value;
    }

    /**
     * Returns the raw value — see {@link #getRawValue(PathKey)} — for {@link #getKey()}.
     *
     * @return the raw value
     */
    default Object getDefaultValue() {
        return getRawValue(getKey());
    }

    default <T> T getTypedDefault() {
        return getTypedValue(getKey());
    }

    default List<?> getDefaultRawList() {
        return copyList(getKey());
    }

    /**
     * Returns the integer list — see {@link #getIntegerList(PathKey)} — for
     * {@link #getKey()}.
     *
     * @return the integer list
     */
    default List<Integer> getDefaultIntegerList() {
        return getIntegerList(getKey());
    }

    default List<Integer> copyDefaultIntegerList() {
        return copyIntegerList(getKey());
    }

    /**
     * Returns the raw list — see {@link #getRawList(PathKey)} — for {@link #getKey()}.
     *
     * @return the raw list
     */
    default List<?> getDefaultList() {
        return getRawList(getKey());
    }

    /**
     * Returns the formatted string — see {@link #getString(PathKey, Object...)} — for
     * {@link #getKey()}.
     *
     * @param replacements placeholder substitutions
     * @return the formatted string
     */
    default String getDefaultFormattedString(Object... replacements) {
        return getString(getKey(), replacements);
    }

    /**
     * Returns the formatted string list — see {@link #getStringList(PathKey, Object...)} — for
     * {@link #getKey()}.
     *
     * @param replacements placeholder substitutions
     * @return the formatted string list
     */
    default List<String> getDefaultStringList(Object... replacements) {
        return getStringList(getKey(), replacements);
    }

    default List<String> copyDefaultStringList(Object... replacements) {
        return copyStringList(getKey(), replacements);
    }

    /**
     * Returns the boolean — see {@link #getBoolean(PathKey)} — for
     * {@link #getKey()}.
     *
     * @return the boolean value
     */
    default boolean getDefaultBoolean() {
        return getBoolean(getKey());
    }

    /**
     * Returns the integer — see {@link #getInt(PathKey)} — for
     * {@link #getKey()}.
     *
     * @return the integer value
     */
    default int getDefaultInt() {
        return getInt(getKey());
    }

    default double getDefaultDouble() {
        return getDouble(getKey());
    }

    /**
     * Returns the 16-bit integer — see {@link #getShort(PathKey)} — for
     * {@link #getKey()}.
     *
     * @return the short value
     */
    default short getDefaultShort() {
        return getShort(getKey());
    }

    /**
     * Returns the 64-bit integer — see {@link #getLong(PathKey)} — for
     * {@link #getKey()}.
     *
     * @return the long value
     */
    default long getDefaultLong() {
        return getLong(getKey());
    }
}
