/*
 * Typed read access to configuration values. Implementors supply the default key, a fallback
 * value, a count and a section. Every default getter ends in getRaw, which looks the key up
 * through Assertions.lookup, falls back to getFallback, throws if both are null, and otherwise
 * casts the value without a check to whatever type the caller expects. The no-argument getters use
 * getKey(). The copy variants wrap the result in a new ArrayList so callers can change it freely,
 * and the string variants pass values through FormatUtils.format2.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigAccessor {

    default List<Integer> getIntListRaw(ServerToken key) {
        return getRaw(key);
    }

    ServerToken getKey();

    default List<String> getStringListCopy(Object... parts) {
        return copyStringList(getKey(), parts);
    }

    default List<String> copyStringList(ServerToken key, Object... parts) {
        return new ArrayList<>(getStringList(key, parts));
    }

    default double getDoubleValue() {
        return getDouble(getKey());
    }

    /**
     * With no parts, the list from getRaw is returned as is. With parts, every element is
     * formatted, but a new ReadOnlyList is built only if at least one element changed. Otherwise
     * the original list is returned, so callers must not assume either mutability or a fresh
     * instance.
     */
    default List<String> getStringList(ServerToken key, Object... parts) {
        List<String> strings = getRaw(key);
        if (parts != null && parts.length > 0) {
            boolean modified = false;
            String[] replaced = strings.toArray(new String[0]);
            for (int i = 0; i < replaced.length; i++) {
                String oldValue = replaced[i];
                String newValue = FormatUtils.format2(oldValue, parts);
                // The flag only records whether any element differs; the loop still formats every
                // element.
                if (!modified && !oldValue.equals(newValue)) {
                    modified = true;
                }

                replaced[i] = newValue;
            }

            if (modified) {
                return ReadOnlyList.of(replaced);
            }
        }

        return strings;
    }

    default List<Integer> getIntList() {
        return getIntListRaw(getKey());
    }

    default List<String> getStringListFormatted(Object... parts) {
        return getStringList(getKey(), parts);
    }

    default String getString(Object... parts) {
        return getFormattedString(getKey(), parts);
    }

    /**
     * Returns value unchanged and ignores handle.
     */
    default Object identity(ConfigAccessor handle, Object value) {
        return value;
    }

    default <T> T getRawValue() {
        return getRaw(getKey());
    }

    /**
     * The generic return is inferred as Short and unboxed, so a stored value of another boxed
     * type, such as an Integer 5, fails with ClassCastException rather than being converted; the
     * same holds for the other primitive getters.
     */
    default short getShort(ServerToken key) {
        return getRaw(key);
    }

    default long getLongValue() {
        return getLong(getKey());
    }

    default <T> T getRaw(ServerToken key) {
        Object value = Assertions.lookup(this, key);
        // A stored null and an absent key both fall through to the fallback.
        if (value == null) {
            value = getFallback();
            if (value == null) {
                // Reached only when neither the lookup nor getFallback produced a value.
                throw new IllegalArgumentException(StringCodec.decode("\u0149\u016b\u016d\u0169\u017e\u0176\u017f\u012c\u0183\u016f\u017b\u0185\u0176\u0132\u0176\u0175\u0183\u0184\u0186\u018c\u0139\u017c\u0180\u013c\u018b\u0193\u018b\u018c\u0142",
                        (byte) 67, 65));
            }
        }

        // This cast is erased and unchecked, so a type mismatch surfaces as ClassCastException at
        // the caller's assignment, not here.
        return (T) value;
    }

    default short getShortValue() {
        return getShort(getKey());
    }

    default List<Integer> copyIntList(ServerToken key) {
        return new ArrayList<>(getIntListRaw(key));
    }

    int getCount();

    default Object getObjectValue() {
        return getObject(getKey());
    }

    Object getFallback();

    default List<?> copyList(ServerToken key) {
        return new ArrayList<>(getList(key));
    }

    default double getDouble(ServerToken key) {
        return getRaw(key);
    }

    default boolean isEnabled() {
        return getBoolean(getKey());
    }

    default List<?> getList(ServerToken key) {
        return getRaw(key);
    }

    default Object getObject(ServerToken key) {
        return getRaw(key);
    }

    default String getFormattedString(ServerToken key, Object... parts) {
        // Fails with ClassCastException if the stored value is not a String.
        return FormatUtils.format2((String) getRaw(key), parts);
    }

    default List<Integer> getIntListCopy() {
        return copyIntList(getKey());
    }

    default long getLong(ServerToken key) {
        return getRaw(key);
    }

    FlaggedStrings getSection();

    default List<?> getListValue() {
        return getList(getKey());
    }

    default List<?> getListCopy() {
        return copyList(getKey());
    }

    default boolean getBoolean(ServerToken key) {
        return getRaw(key);
    }

    default int getInt(ServerToken key) {
        return getRaw(key);
    }

    default int getIntValue() {
        return getInt(getKey());
    }

}
