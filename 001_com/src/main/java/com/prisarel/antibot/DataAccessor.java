package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed reads of values found through EntryTable. The no-argument overloads all read getKey().
 */
public interface DataAccessor {

    MessageList getCodec();

    LabeledValue getKey();

    Object getFallback();

    default <T> T getValue() {
        return getValue(getKey());
    }

    default List<String> copyFormattedList(Object... args) {
        return copyFormattedList(getKey(), args);
    }

    /**
     * Uses getFallback() when the lookup gives null, and throws IllegalArgumentException if that
     * is null too. The cast is unchecked, so a type mismatch shows up as ClassCastException in the
     * caller.
     */
    default <T> T getValue(LabeledValue key) {
        Object object = EntryTable.lookup(this, key);
        if (object == null) {
            object = getFallback();
            if (object == null) {
                throw new IllegalArgumentException(StringDecoder.decode("\u0191\u01b3\u01b5\u01b1\u01c6\u01be\u01c7\u0174\u01cb\u01b7\u01c3\u01cd\u01be\u017a\u01be\u01bd\u01cb\u01cc\u01ce\u01d4\u0181\u01c4\u01c8\u0184\u01d3\u01db\u01d3\u01d4\u018a", (byte) 103, 66));
            }
        }
        return (T) object;
    }

    default List<String> getFormattedList(Object... args) {
        return getFormattedList(getKey(), args);
    }

    default Object getObject() {
        return getObject(getKey());
    }

    default Object passthrough(DataAccessor accessor, Object object) {
        return object;
    }

    /**
     * Always returns a new ArrayList, so changes never reach the stored list.
     */
    default List<String> copyFormattedList(LabeledValue key, Object... args) {
        return new ArrayList<>(getFormattedList(key, args));
    }

    default String format(Object... args) {
        return getFormattedString(getKey(), args);
    }

    default int getInt() {
        return getInt(getKey());
    }

    /**
     * Returns the stored list itself when args is null or empty, or when no line changed. Callers
     * must not modify it; copyFormattedList gives a mutable copy.
     */
    default List<String> getFormattedList(LabeledValue key, Object... args) {
        List<String> list = getValue(key);
        if (args != null && args.length > 0) {
            String[] array = list.toArray(new String[0]);
            boolean changed = false;
            for (int i = 0; i < array.length; i++) {
                String input = array[i];
                String formatted = StringFormatter.formatPlaceholders(input, args);
                if (!changed && !input.equals(formatted)) {
                    changed = true;
                }
                array[i] = formatted;
            }
            if (changed) {
                list = ListWrapper.ofArray(array);
            }
        }
        return list;
    }

    default short getShort() {
        return getShort(getKey());
    }

    default List<Integer> getIntList() {
        return getIntList(getKey());
    }

    default double getDouble() {
        return getDouble(getKey());
    }

    default long getLong() {
        return getLong(getKey());
    }

    default boolean getBoolean() {
        return getBoolean(getKey());
    }

    default String getFormattedString(LabeledValue key, Object... args) {
        return StringFormatter.formatPlaceholders((String) this.getValue(key), args);
    }

    default List<Integer> copyIntList() {
        return copyIntList(getKey());
    }

    default List<?> copyList(LabeledValue key) {
        return new ArrayList<>(getList(key));
    }

    default Object getObject(LabeledValue key) {
        return getValue(key);
    }

    /**
     * These casts never widen, so a stored Long read through getInt throws ClassCastException.
     */
    default int getInt(LabeledValue key) {
        return (Integer) getValue(key);
    }

    default List<Integer> copyIntList(LabeledValue key) {
        return new ArrayList<>(getIntList(key));
    }

    default List<?> copyList() {
        return copyList(getKey());
    }

    default short getShort(LabeledValue key) {
        return (Short) getValue(key);
    }

    default long getLong(LabeledValue key) {
        return (Long) getValue(key);
    }

    default boolean getBoolean(LabeledValue key) {
        return (Boolean) getValue(key);
    }

    default double getDouble(LabeledValue key) {
        return (Double) getValue(key);
    }

    default List<Integer> getIntList(LabeledValue key) {
        return getValue(key);
    }

    default List<?> getList() {
        return getList(getKey());
    }

    default List<?> getList(LabeledValue key) {
        return getValue(key);
    }

    int getSize();
}
