/*
 * Gives typed read access to a value looked up by a TaggedValue key. readValue asks
 * DebugSettings.resolve, falls back to getDefault(), and throws IllegalArgumentException when both
 * are null. Each read method casts that result to the wanted type, and each get method passes
 * getKey() to the matching read method. The copy variants wrap the result in a new ArrayList, and
 * the string variants run ValueFormatter.format2 with the given arguments.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ValueAccessor {

    default double getDouble() {
        return readDouble(getKey());
    }

    TaggedValue getKey();

    default List<String> readStrings(TaggedValue key, Object... use) {
        List<String> list = readValue(key);

        // With no formatting arguments the list from readValue is returned itself, not a copy, so
        // changes made by the caller reach that same list object.
        if (use == null || use.length <= 0) {
            return list;
        }

        // Formatting writes into this array rather than into the list, so the list from readValue
        // is left unchanged.
        String[] array = list.toArray(new String[]{});

        // a new list is only built when formatting changed at least one line
        boolean changed = false;
        for (int j = 0; j < array.length; j++) {
            String string = array[j];
            String formatted = ValueFormatter.format2(string, use);
            if (!changed && !string.equals(formatted)) {
                changed = true;
            }
            array[j] = formatted;
        }

        if (!changed) {
            return list;
        }

        return ArrayUtils.of(array);
    }

    default short getShort() {
        return readShort(getKey());
    }

    default List<Integer> readIntList(TaggedValue key) {
        return readValue(key);
    }

    default double readDouble(TaggedValue key) {
        // The cast throws ClassCastException when the stored value is not a Double. Null never
        // reaches it, because readValue throws first.
        return (Double) readValue(key);
    }

    default long getLong() {
        return readLong(getKey());
    }

    default Object readObject(TaggedValue key) {
        return readValue(key);
    }

    default short readShort(TaggedValue key) {
        return (Short) readValue(key);
    }

    int getCount();

    default List<?> getList() {
        return readList(getKey());
    }

    default int getInt() {
        return readInt(getKey());
    }

    default List<Integer> getIntListCopy() {
        return readIntListCopy(getKey());
    }

    default List<Integer> readIntListCopy(TaggedValue key) {
        // The new ArrayList copies the elements, so the caller can modify the copy without
        // touching the list readValue returned.
        return new ArrayList<>(readIntList(key));
    }

    default List<String> getStringsCopy(Object... use) {
        return readStringsCopy(getKey(), use);
    }

    default boolean getBoolean() {
        return readBoolean(getKey());
    }

    default List<String> readStringsCopy(TaggedValue key, Object... use) {
        return new ArrayList<>(readStrings(key, use));
    }

    /**
     * The default hook returns value unchanged and ignores parent.
     */
    default Object adjust(ValueAccessor parent, Object value) {
        return value;
    }

    default String readString(TaggedValue key, Object... use) {
        // format2 is called even when use is empty, while readStrings skips formatting in that
        // case.
        return ValueFormatter.format2((String) readValue(key), use);
    }

    default List<Integer> getIntList() {
        return readIntList(getKey());
    }

    default List<?> getListCopy() {
        return readListCopy(getKey());
    }

    default Object getObject() {
        return readObject(getKey());
    }

    default List<?> readList(TaggedValue key) {
        return readValue(key);
    }

    default int readInt(TaggedValue key) {
        return (Integer) readValue(key);
    }

    default List<String> getStrings(Object... use) {
        return readStrings(getKey(), use);
    }

    Object getDefault();

    default String getString(Object... use) {
        return readString(getKey(), use);
    }


    default List<?> readListCopy(TaggedValue key) {
        return new ArrayList<>(readList(key));
    }

    default long readLong(TaggedValue key) {
        return (Long) readValue(key);
    }

    default boolean readBoolean(TaggedValue key) {
        return (Boolean) readValue(key);
    }

    MessageLines getHolder();

    default <T> T readValue(TaggedValue key) {
        Object value = DebugSettings.resolve(this, key);
        if (value == null) {
            value = getDefault();
            if (value == null) {
                throw new IllegalArgumentException(StringDecoder.decode("\u0173\u0195\u0197\u0193\u01a8\u01a0\u01a9\u0156\u01ad\u0199\u01a5\u01af\u01a0\u015c\u01a0\u019f\u01ad\u01ae\u01b0\u01b6\u0163\u01a6\u01aa\u0166\u01b5\u01bd\u01b5\u01b6\u016c",
                        (byte) 88, 65));
            }
        }
        // This cast is unchecked, so a wrong type only fails where the caller casts or assigns the
        // result. For example, readInt on a stored Long throws ClassCastException there.
        return (T) value;
    }

    default <T> T getValue() {
        return readValue(getKey());
    }
}
