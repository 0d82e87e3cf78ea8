/*
 * Reads typed settings from a configuration by ScoredLabel key. Every typed getter funnels into
 * getValue, which resolves the key through FileHelper, falls back to getFallbackValue, and casts
 * the result unchecked to whatever type the call site expects. Methods without a label use
 * getKey() as the key. The copy and format variants add a new ArrayList or placeholder
 * substitution on top of the same lookup.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigReader {

    int getSize();

    FlaggedStringArray getKeyFactory();

    ScoredLabel getKey();

    /**
     * No conversion happens and the cast is checked at the caller, so a stored Integer read
     * through getShort or getLong throws ClassCastException instead of being widened or narrowed.
     */
    default <T> T getValue(ScoredLabel label) {
        Object value = FileHelper.resolve(this, label);
        if (value == null) {
            value = getFallbackValue();
            // Both the lookup and the fallback gave null, so a missing key never yields null from
            // here.
            if (value == null) {
                throw new IllegalArgumentException(DigestStringHelper.decode("\u0563\u0585\u0587\u0583\u0598\u0590\u0599\u0546\u059d\u0589\u0595\u059f\u0590\u054c\u0590\u058f\u059d\u059e\u05a0\u05a6\u0553\u0596\u059a\u0556\u05a5\u05ad\u05a5\u05a6\u055c", (byte) 99, 69));
            }
        }
        return (T)value;
    }

    // Value used when nothing is stored for the key.
    Object getFallbackValue();

    default Object getRawDefault() {
        return getRawValue(getKey());
    }

    default Object getRawValue(ScoredLabel key) {
        return getValue(key);
    }

    default List<Integer> getIntegerList() {
        return getIntegerList(getKey());
    }

    default List<Integer> getIntegerList(ScoredLabel label) {
        return getValue(label);
    }

    default List<Integer> copyDefaultIntegerList() {
        return copyIntegerList(getKey());
    }

    /**
     * Wraps the result in a new ArrayList so callers can change it, whereas getIntegerList hands
     * back the object that getValue returned.
     */
    default List<Integer> copyIntegerList(ScoredLabel label) {
        return new ArrayList<>(getIntegerList(label));
    }

    default List<String> formatValues(Object... lastLine) {
        return formatList(getKey(), lastLine);
    }

    /**
     * Goes through formatCopy, so the result is a new ArrayList; a call with a lone ScoredLabel
     * binds to the keyed overload instead of this one.
     */
    default List<String> formatList(Object... elements) {
        return formatCopy(getKey(), elements);
    }

    default List<String> formatCopy(ScoredLabel key, Object... elements) {
        return new ArrayList<>(formatList(key, elements));
    }

    default List<String> formatList(ScoredLabel key, Object... elements) {
        List<String> values = getValue(key);
        // Null or empty elements return the stored list as it is, with no template pass.
        if (elements == null || elements.length <= 0) {
            return values;
        }

        String[] valuesClone = values.toArray(new String[0]);
        boolean modified = false;

        for (int idx = 0; idx < valuesClone.length; idx++) {
            String line = valuesClone[idx];
            String replacedLine = TextFormatter2.formatTemplate(line, elements);

            // Once any line changes, the flag stays set; if no line changed, the original list
            // object is returned, not the rewritten array.
            if (!modified && !line.equals(replacedLine)) {
                modified = true;
            }
            valuesClone[idx] = replacedLine;
        }

        return modified ? ReadOnlyList.of(valuesClone) : values;
    }

    default List<?> getCopiedList() {
        return copyListValue(getKey());
    }

    default List<?> copyListValue(ScoredLabel label) {
        return new ArrayList<>(getListValue(label));
    }

    default List<?> getList() {
        return getListValue(getKey());
    }

    default List<?> getListValue(ScoredLabel label) {
        return getValue(label);
    }

    default short getShort() {
        return getShort(getKey());
    }

    default short getShort(ScoredLabel label) {
        return getValue(label);
    }

    default String formatDefault(Object... elements) {
        return formatString(getKey(), elements);
    }

    default String formatString(ScoredLabel key, Object... elements) {
        return TextFormatter2.formatTemplate(getValue(key), elements);
    }

    default long getLong(ScoredLabel label) {
        return getValue(label);
    }

    default long getLongDefault() {
        return getLong(getKey());
    }

    default double getDoubleDefault() {
        return getDouble(getKey());
    }

    default double getDouble(ScoredLabel label) {
        return getValue(label);
    }

    default int getInt() {
        return getIntValue(getKey());
    }

    default int getIntValue(ScoredLabel label) {
        return getValue(label);
    }

    default Object passThrough(ConfigReader configReader, Object value) {
        return value;
    }

    /**
     * Returns the stored boolean at the default key; a missing key with no fallback throws instead
     * of returning false.
     */
    default boolean hasBoolean() {
        return getBoolean(getKey());
    }

    default boolean getBoolean(ScoredLabel label) {
        return getValue(label);
    }

    default <T> T getGenericValue() {
        return getValue(getKey());
    }
}
