/*
 * Default accessors for a setting entry that cast this to SettingsReader and forward to a reader
 * method, mostly at the entry's own getPath() and sometimes at a given NameEntry key.
 * Implementations must therefore also be SettingsReader, or these defaults throw
 * ClassCastException. Several defaults reshape what the reader returns: copyList and
 * getStringsFormatted wrap results in new ArrayLists, getFormattedList formats each entry, and
 * getObject falls back to getDefaultValue.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface SettingsView {

    CommandArgs getHolder();

    NameEntry getKey();

    int getSlot();

    default Object getRaw() {
        return ((SettingsReader) this).getObject(((SettingsReader) this).getPath());
    }

    /**
     * The default returns value untouched and ignores config.
     */
    default Object resolveValue(SettingsReader config, Object value) {
        return value;
    }

    Object getFallback();

    default boolean isPresent() {
        return ((SettingsReader) this).getBoolean(((SettingsReader) this).getPath());
    }

    default long getLong() {
        return ((SettingsReader) this).getLong(((SettingsReader) this).getPath());
    }

    default List<Integer> getIntegers() {
        return ((SettingsReader) this).copyIntegerList(((SettingsReader) this).getPath());
    }

    default <T> T getValue() {
        return ((SettingsReader) this).getRaw(((SettingsReader) this).getPath());
    }

    default String format(NameEntry key, Object... arguments) {
        String raw = ((SettingsReader) this).getRaw(key);
        return TextConstants.formatTemplate(raw, arguments);
    }

    default List<?> copyList(NameEntry key) {
        List<?> list = ((SettingsReader) this).getRawList(key);
        // The copy is a new ArrayList, so changes to it do not touch the reader's list.
        return new ArrayList<>(list);
    }

    default List<Integer> getIndices() {
        return ((SettingsReader) this).getIntegerValues(((SettingsReader) this).getPath());
    }

    default List<String> getStrings(Object... arguments) {
        return ((SettingsReader) this).getFormattedStrings(((SettingsReader) this).getPath(), arguments);
    }

    default double getDefaultDouble() {
        return ((SettingsReader) this).getDoubleValue(((SettingsReader) this).getPath());
    }

    /**
     * getRaw's generic result is inferred as Double and unboxed, so a null value throws
     * NullPointerException and a value of another type throws ClassCastException; getBoolean and
     * getShortFor behave the same way.
     */
    default double getDouble(NameEntry key) {
        return ((SettingsReader) this).getRaw(key);
    }

    /**
     * Returns the reader's own list unless arguments is non-null and non-empty and at least one
     * entry changes when formatted; only then is a read-only list of the formatted copies
     * returned.
     */
    default List<String> getFormattedList(NameEntry key, Object... arguments) {
        List<String> list = ((SettingsReader) this).getRaw(key);
        if (arguments == null) return list;
        int length = arguments.length;
        if (length == 0) return list;
        String[] array = list.toArray(new String[0]);
        boolean formatted = false;
        for (int i = 0; i < array.length; i++) {
            String str = array[i];
            String format = TextConstants.formatTemplate(str, arguments);
            // The flag is set on the first changed entry and stays set, and later entries are
            // still formatted.
            if (!formatted && !str.equals(format)) formatted = true;
            array[i] = format;
        }
        if (formatted) return ReadOnlyList.of(array);
        return list;
    }

    default short getShort() {
        return ((SettingsReader) this).getShortValue(((SettingsReader) this).getPath());
    }

    default List<String> getStringsFormatted(NameEntry key, Object... arguments) {
        List<String> list = ((SettingsReader) this).getFormattedStrings(key, arguments);
        return new ArrayList<>(list);
    }

    default boolean getBoolean(NameEntry key) {
        return ((SettingsReader) this).getRaw(key);
    }

    default List<?> getRawList(NameEntry key) {
        return ((SettingsReader) this).getRaw(key);
    }

    default short getShortFor(NameEntry key) {
        return ((SettingsReader) this).getRaw(key);
    }

    default List<String> getFormattedValues(Object... arguments) {
        return ((SettingsReader) this).getFormattedStringsCopy(((SettingsReader) this).getPath(), arguments);
    }

    default String formatString(Object... arguments) {
        return ((SettingsReader) this).format(((SettingsReader) this).getPath(), arguments);
    }

    /**
     * Tries DebugSettings.resolve first and then getDefaultValue, and throws
     * IllegalArgumentException only when both give null.
     */
    default <T> T getObject(NameEntry key) {
        Object fallback = DebugSettings.resolve((SettingsReader) this, key);
        if (fallback == null && (fallback = ((SettingsReader) this).getDefaultValue()) == null) {
            throw new IllegalArgumentException(CodeDecoder.B("", (byte) 6, 66));
        } else {
            return (T) fallback;
        }
    }

    default List<?> getValues() {
        return ((SettingsReader) this).copyList(((SettingsReader) this).getPath());
    }

}
