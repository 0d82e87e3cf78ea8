package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigAccessor {

    default List<Integer> getIntegers() {
        return copyIntegers(getKey());
    }

    default List<Integer> getIntegerListFor(BotProfile2 key) {
        return (List<Integer>) getOrThrow(key);
    }

    default long getLong() {
        return getLongOf(getKey());
    }

    default List<Integer> getIntegerList() {
        // Unlike getIntegers, this returns the stored list without copying.
        return getIntegerListFor(getKey());
    }

    default List<?> getList() {
        return getListCopy(getKey());
    }

    default short getShort() {
        return getShortOf(getKey());
    }

    default boolean getBooleanOf(BotProfile2 key) {
        return (Boolean) getOrThrow(key);
    }

    default List<String> getStrings(Object ... args) {
        return getStringsOf(getKey(), args);
    }

    /**
     * Always returns the fallback, whatever the accessor holds.
     */
    default Object orElse(ConfigAccessor accessor, Object orElse) {
        return orElse;
    }

    Object getDefault();

    default List<?> getObjectListOf(BotProfile2 key) {
        return (List<?>) getOrThrow(key);
    }

    default List<String> getStringList(BotProfile2 key, Object ... args) {
        // Copies because getStringsOf may hand back the stored list.
        return new ArrayList<>(getStringsOf(key, args));
    }

    default <T> T getValue() {
        return getOrThrow(getKey());
    }

    default List<Integer> copyIntegers(BotProfile2 key) {
        // Returns a copy that callers may change without touching the stored list.
        return new ArrayList<>(getIntegerListFor(key));
    }

    BotProfile2 getKey();

    default List<?> getObjectList() {
        return getObjectListOf(getKey());
    }

    ArgumentSet getSource();

    // Looks the value up in the registry and falls back to getDefault(); throws if both are null.
    @SuppressWarnings("unchecked")
    default <T> T getOrThrow(BotProfile2 key) {
        // The default is consulted only when the registry yields null.
        Object value = SettingsRegistry.resolve(this, key);
        if (value == null) {
            value = getDefault();
            if (value == null) {
                throw new IllegalArgumentException(EncodedStrings.decode("\u015d\u017f\u0181\u017d\u0192\u018a\u0193\u0140\u0197\u0183\u018f\u0199\u018a\u0146\u018a\u0189\u0197\u0198\u019a\u01a0\u014d\u0190\u0194\u0150\u019f\u01a7\u019f\u01a0\u0156",
                        (byte) 77, 66));
            }
        }
        // Unchecked cast: a value of the wrong type fails only at the caller's cast, with a
        // ClassCastException.
        return (T) value;
    }

    default boolean isPresent() {
        return getBooleanOf(getKey());
    }

    default Object getValueOf(BotProfile2 key) {
        return getOrThrow(key);
    }

    int getSize();

    default String format(BotProfile2 key, Object ... args) {
        return MessageFormatter.format((String) getOrThrow(key), args);
    }

    default double getDoubleOf(BotProfile2 key) {
        return (Double) getOrThrow(key);
    }

    default String formatDefault(Object ... args) {
        return format(getKey(), args);
    }

    default int getInt() {
        return getIntOf(getKey());
    }

    default Object getValueObject() {
        return getValueOf(getKey());
    }

    default double getDoubleDefault() {
        return getDoubleOf(getKey());
    }

    // Formats every entry with the given arguments; returns the original list when nothing changed.
    default List<String> getStringsOf(BotProfile2 key, Object ... args) {
        List<String> strings = (List<String>) getOrThrow(key);
        boolean changed = false;
        // Null or empty args skip formatting and return the stored list itself.
        if (args != null && args.length > 0) {
            // Formats into an array copy so the stored list is never modified.
            String[] result = strings.toArray(new String[0]);
            for (int i = 0; i < result.length; i++) {
                String value = result[i];
                String formatted = MessageFormatter.format(value, args);
                if (!changed && !value.equals(formatted)) {
                    changed = true;
                }
                result[i] = formatted;
            }
            if (changed) {
                return StringUtils.of(result);
            }
        }
        return strings;
    }

    default long getLongOf(BotProfile2 key) {
        return (Long) getOrThrow(key);
    }

    default List<String> getStringsDefault(Object ... args) {
        return getStringList(getKey(), args);
    }

    default int getIntOf(BotProfile2 key) {
        // getOrThrow never returns null, so unboxing cannot throw NullPointerException, but the
        // stored type must match exactly; an Integer read through getLongOf fails.
        return (Integer) getOrThrow(key);
    }

    default List<?> getListCopy(BotProfile2 key) {
        return new ArrayList<>(getObjectListOf(key));
    }

    default short getShortOf(BotProfile2 key) {
        return (Short) getOrThrow(key);
    }
}
