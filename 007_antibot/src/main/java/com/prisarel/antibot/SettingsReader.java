/*
 * Defines typed accessors for a setting addressed by a NameIndex. Each getter funnels into
 * getRequired, which asks DebugFlags.decryptedStrings for the value, falls back to getFallback,
 * and throws IllegalArgumentException when both are null. The result is cast unchecked to the type
 * the caller expects. The Default variants read at getKey(), the copying variants wrap the result
 * in a new ArrayList, and string accessors pass text through TextFormatter.fillTemplate with the
 * given replacements.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface SettingsReader {

    int getCount();

    NameIndex getKey();

    Object getFallback();

    ArgumentSet getRegistry();

    default Object convert(SettingsReader self, Object rawValue) {
        // Returns rawValue unchanged unless overridden; none of the defaults here call it.
        return rawValue;
    }

    default <T> T getRequired(NameIndex difIndex) {
        Object t = DebugFlags.decryptedStrings(this, difIndex);
        if (t == null) {
            t = getFallback();
            if (t == null) {
                throw new IllegalArgumentException(StringCipher.decode("\u0414\u0436\u0438\u0434\u0449\u0441\u044a\u03f7\u044e\u043a\u0446\u0450\u0441\u03fd\u0441\u0440\u044e\u044f\u0451\u0457\u0404\u0447\u044b\u0407\u0456\u045e\u0456\u0457\u040d",
                        (byte) 9, 68));
            }
        }
        // Unchecked cast: a value of the wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) t;
    }

    default Object getRawDefault() {
        return getRaw(getKey());
    }

    default Object getRaw(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default int getIntDefault() {
        return getInt(getKey());
    }

    default int getInt(NameIndex difIndex) {
        // The inferred type is Integer, so a stored Long or String fails to cast instead of
        // converting; null cannot reach the unboxing because getRequired rejects it.
        return getRequired(difIndex);
    }

    default long getLongDefault() {
        return getLong(getKey());
    }

    default long getLong(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default short getShortDefault() {
        return getShort(getKey());
    }

    default short getShort(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default double getDoubleDefault() {
        return getDouble(getKey());
    }

    default double getDouble(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default <T> T getObject() {
        return this.getRequired(getKey());
    }

    default boolean getBooleanDefault() {
        return getBoolean(getKey());
    }

    default boolean getBoolean(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default List<?> getListCopyDefault() {
        return getListCopy(getKey());
    }

    default List<?> getListCopy(NameIndex difIndex) {
        // Copying gives the caller a list it can change without touching the stored one.
        return new ArrayList<>(getList(difIndex));
    }

    default List<?> getListDefault() {
        return getList(getKey());
    }

    default List<?> getList(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default List<Integer> getIntegersDefault() {
        return getIntegers(getKey());
    }

    default List<Integer> getIntegers(NameIndex difIndex) {
        return new ArrayList<>(getIntegerList(difIndex));
    }

    default List<Integer> getIntegerListDefault() {
        return getIntegerList(getKey());
    }

    default List<Integer> getIntegerList(NameIndex difIndex) {
        return getRequired(difIndex);
    }

    default List<String> getStringList(Object... replacements) {
        return getStringList(getKey(), replacements);
    }

    default List<String> getStringList(NameIndex difIndex, Object... replacements) {
        List<String> list = getRequired(difIndex);

        // With null or no replacements the stored list is returned as is.
        if (replacements != null && replacements.length > 0) {
            String[] data = list.toArray(new String[0]);
            boolean replaced = false;
            for (int i = 0; i < data.length; i++) {
                String line = data[i];
                String c = TextFormatter.fillTemplate(line, replacements);
                // Records whether fillTemplate changed any line; once true, later lines skip the
                // comparison.
                if (!replaced && !line.equals(c)) {
                    replaced = true;
                }
                data[i] = c;
            }
            // only build a new list when at least one line changed
            if (replaced) {
                // If nothing changed, the list returned is the original one, not a copy;
                // getStrings copies it.
                list = ListUtil.of(data);
            }
        }
        return list;
    }

    default String formatDefault(Object... replacements) {
        return formatString(getKey(), replacements);
    }

    default String formatString(NameIndex difIndex, Object... replacements) {
        String rawString = getRequired(difIndex);
        // The template is filled even when replacements is empty, so the text always passes
        // through fillTemplate.
        return TextFormatter.fillTemplate(rawString, replacements);
    }

    default List<String> getStringsDefault(Object... replacements) {
        return getStrings(getKey(), replacements);
    }

    default List<String> getStrings(NameIndex difIndex, Object... replacements) {
        // Copies after formatting, so the result is always a fresh mutable ArrayList.
        return new ArrayList<>(getStringList(difIndex, replacements));
    }
}
