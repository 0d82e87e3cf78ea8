/*
 * Reads typed settings identified by a NamedValue key. Each no-argument getter passes getKey() to
 * a keyed variant, and every keyed reader goes through resolve. That method tries
 * SettingsCache.lookup first, falls back to getRawObject, and throws IllegalArgumentException when
 * both are null. Formatted variants pass each string through DurationFormatter.formatPlaceholders,
 * and the Copy variants wrap the result in a new ArrayList.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ValueAccessor {

    default String getFormatted(Object... args) {
        return formatString(getKey(), args);
    }

    default List<String> getFormattedList(Object... args) {
        return getFormattedList(getKey(), args);
    }

    default boolean getBoolean() {
        return readBoolean(getKey());
    }

    default long getLong() {
        return readLong(getKey());
    }

    default double getDouble() {
        return readDouble(getKey());
    }

    default int getInt() {
        return readInt(getKey());
    }

    default short getShort() {
        return readShort(getKey());
    }

    default List<Integer> getIntegerList() {
        return readIntegerList(getKey());
    }

    default List<?> getList() {
        return readList(getKey());
    }

    default List<String> getFormattedListCopy(Object... args) {
        return getFormattedListCopy(getKey(), args);
    }

    default List<Integer> getIntegerListCopy() {
        return getIntegerListCopy(getKey());
    }

    default List<?> getListCopy() {
        return getListCopy(getKey());
    }

    default Object getObject() {
        return getObject(getKey());
    }

    default String formatString(NamedValue key, Object... args) {
        String msg = resolve(key);
        return DurationFormatter.formatPlaceholders(msg, args);
    }

    default List<String> getFormattedList(NamedValue key, Object... args) {
        List<String> msgList = resolve(key);
        // With null or empty args, the resolved list is returned as is, with no copying or
        // formatting.
        if (args == null || args.length <= 0) {
            return msgList;
        }

        String[] array = msgList.toArray(new String[0]);
        boolean replaced = false;
        for (int i = 0; i < array.length; i++) {
            String originalLine = array[i];
            String line = originalLine;
            String replacedLine = DurationFormatter.formatPlaceholders(line, args);
            // Tracks whether any line changed. For example, if args fill a placeholder only in the
            // second of three lines, a wrapped array of all three lines is returned.
            if (!replaced && !line.equals(replacedLine)) {
                replaced = true;
            }

            array[i] = replacedLine;
        }

        // only wrap a new list when at least one line changed
        return replaced ? ListWrapper.wrapArray(array) : msgList;
    }

    @SuppressWarnings("unchecked")
    default <T> T resolve(NamedValue key) {
        Object value = SettingsCache.lookup(this, key);
        if (value == null) {
            value = getRawObject();
            if (value == null) {
                throw new IllegalArgumentException(ArrayDecoder.decode("\u04cb\u04ed\u04ef\u04eb\u0500\u04f8\u0501\u04ae\u0505\u04f1\u04fd\u0507\u04f8\u04b4\u04f8\u04f7\u0505\u0506\u0508\u050e\u04bb\u04fe\u0502\u04be\u050d\u0515\u050d\u050e\u04c4", (byte) 70, 68));
            }
        }

        // The cast is unchecked, so a type mismatch shows up where the caller uses the value. For
        // example, readInt on a stored Long throws ClassCastException when the result is converted
        // to Integer for unboxing.
        return (T) value;
    }

    default boolean readBoolean(NamedValue key) {
        return resolve(key);
    }

    default long readLong(NamedValue key) {
        return resolve(key);
    }

    default double readDouble(NamedValue key) {
        return resolve(key);
    }

    default int readInt(NamedValue key) {
        return resolve(key);
    }

    default short readShort(NamedValue key) {
        return resolve(key);
    }

    default List<Integer> readIntegerList(NamedValue key) {
        return resolve(key);
    }

    default List<Integer> getIntegerListCopy(NamedValue key) {
        // Returns a fresh ArrayList, so changes made by the caller never reach the resolved list.
        return new ArrayList<>(readIntegerList(key));
    }

    default List<?> readList(NamedValue key) {
        return resolve(key);
    }

    default List<?> getListCopy(NamedValue key) {
        return new ArrayList<>(readList(key));
    }

    default List<String> getFormattedListCopy(NamedValue key, Object... args) {
        return new ArrayList<>(getFormattedList(key, args));
    }

    /**
     * Returns obj unchanged and ignores value.
     */
    default Object passThrough(ValueAccessor value, Object obj) {
        return obj;
    }

    Object getRawObject();

    MessageLines getSource();

    NamedValue getKey();

    default <T> T getResolved() {
        return resolve(getKey());
    }

    default Object getObject(NamedValue key) {
        return resolve(key);
    }

    int getSize();
}
