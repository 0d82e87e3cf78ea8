/*
 * Typed accessors over a settings source. Every default method casts this to SettingsReader and
 * delegates to it, so an implementing class that is not a SettingsReader fails with
 * ClassCastException on the first call. Methods without a key parameter work on the entry returned
 * by getKey(). Methods with a key pass it to getRaw and cast the raw value to the wanted type.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface DataView {

    CommandArgs getEnvironment();

    Object getRawValue();

    int getCount();

    NameEntry getKey();

    /**
     * Returns a copy built by copyIntegerList, whereas getIdList below returns getIntegerValues
     * for the same key without copying.
     */
    default List<Integer> listIds() {
        return ((SettingsReader) this).copyIntegerList(((SettingsReader) this).getKey());
    }

    default String formatKey(NameEntry key, Object... args) {
        return TextConstants.formatTemplate((String) ((SettingsReader) this).getRaw(key), args);
    }

    /**
     * Wraps the raw list in a new ArrayList, so the caller can change the result without touching
     * the stored list.
     */
    default List<?> copyList(NameEntry key) {
        return new ArrayList<>(((SettingsReader) this).getRawList(key));
    }

    default List<Integer> getIdList() {
        return ((SettingsReader) this).getIntegerValues(((SettingsReader) this).getKey());
    }

    default Object getValue(NameEntry key) {
        return ((SettingsReader) this).getRaw(key);
    }

    default List<String> getLines(Object... args) {
        return ((SettingsReader) this).getFormattedStrings(((SettingsReader) this).getKey(), args);
    }

    default double getRatio() {
        return ((SettingsReader) this).getDoubleValue(((SettingsReader) this).getKey());
    }

    /**
     * The stored value must really be a Double: an Integer fails the cast, and null throws
     * NullPointerException on unboxing. The same rule holds for getBoolean and getInt.
     */
    default double getDoubleValue(NameEntry key) {
        return (Double) ((SettingsReader) this).getRaw(key);
    }

    default List<String> getFormattedList(NameEntry key, Object... args) {
        // The raw value must be a List of Strings; otherwise toArray into a String array throws
        // ArrayStoreException.
        List list = (List) ((SettingsReader) this).getRaw(key);
        // With no arguments there is nothing to substitute, so the stored list itself is returned.
        if (args == null || args.length <= 0) return list;
        String[] arr = (String[]) list.toArray(new String[0]);
        boolean replaced = false;
        for (int i = 0; i < arr.length; ++i) {
            String s = arr[i];
            String val2 = TextConstants.formatTemplate(s, args);
            // Marks the list as changed the first time a formatted line differs from its source
            // line.
            if (!replaced && !s.equals(val2)) {
                replaced = true;
            }
            arr[i] = val2;
        }
        // only build a new list when at least one line actually changed
        if (replaced) {
            // A changed result is a new ReadOnlyList, so callers never get a writable view of the
            // stored lines.
            return ReadOnlyList.of(arr);
        }
        return list;
    }

    default short getShort() {
        return ((SettingsReader) this).getShortValue(((SettingsReader) this).getKey());
    }

    default List<String> copyStrings(NameEntry key, Object... args) {
        return new ArrayList<>(((SettingsReader) this).getFormattedStrings(key, args));
    }

    default boolean getBoolean(NameEntry key) {
        return (Boolean) ((SettingsReader) this).getRaw(key);
    }

    default Object getRootValue() {
        return ((SettingsReader) this).getObject(((SettingsReader) this).getKey());
    }

    default int getInt(NameEntry key) {
        return (Integer) ((SettingsReader) this).getRaw(key);
    }

    default List<Integer> getIntList(NameEntry key) {
        return (List) ((SettingsReader) this).getRaw(key);
    }

    default int getLength() {
        return ((SettingsReader) this).getInteger(((SettingsReader) this).getKey());
    }

    default List<String> getStringList(Object... args) {
        return ((SettingsReader) this).getFormattedStringsCopy(((SettingsReader) this).getKey(), args);
    }

    default String formatRoot(Object... args) {
        return ((SettingsReader) this).format(((SettingsReader) this).getKey(), args);
    }

    @SuppressWarnings("unchecked")
    default <T> T getObject(NameEntry key) {
        // DebugSettings.load is tried first, and getFallback is used only when it returns null. If
        // both are null, an IllegalArgumentException is thrown.
        Object result = DebugSettings.load((SettingsReader) this, key);
        if (result == null) {
            result = ((SettingsReader) this).getFallback();
            if (result == null) {
                throw new IllegalArgumentException(
                        StringDecoderE.decode("\u00f5\u0117\u0119\u0115\u012a\u0122\u012b\u00d8\u012f\u011b\u0127\u0131\u0122\u00de\u0122\u0121\u012f\u0130\u0132\u0138\u00e5\u0128\u012c\u00e8\u0137\u013f\u0137\u0138\u00ee", (byte) 25, 65));
            }
        }
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment, not here.
        return (T) result;
    }

    default boolean isPresent() {
        return ((SettingsReader) this).getBoolean(((SettingsReader) this).getKey());
    }

    /**
     * Copies getIntegerValues into a new ArrayList that the caller owns.
     */
    default List<Integer> toIntList(NameEntry key) {
        return new ArrayList<>(((SettingsReader) this).getIntegerValues(key));
    }
}
