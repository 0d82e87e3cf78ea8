/*
 * Supplies config readers that fetch a raw value by key and then cast, copy or format it. Every
 * default method casts this to ConfigAccess and calls back into it, so an implementing class must
 * also be a ConfigAccess or each call throws ClassCastException. The no-argument forms read the
 * entry named by getKey(), and the keyed forms take any NameEntry.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigAccessor {

    default List<?> getList() {
        return ((ConfigAccess) this).getRawList(((ConfigAccess) this).getKey());
    }

    int getCount();

    default List<?> getListCopy() {
        return ((ConfigAccess) this).copyList(((ConfigAccess) this).getKey());
    }

    /**
     * Copies into a new ArrayList, so callers can change the result without touching the stored
     * list.
     */
    default List<?> copyList(NameEntry key) {
        return new ArrayList<>(((ConfigAccess) this).getRawList(key));
    }

    default List<Integer> copyIntegerList(NameEntry key) {
        return new ArrayList<>(((ConfigAccess) this).getIntegerValues(key));
    }

    default List<?> getRawList(NameEntry key) {
        return (List<?>) ((ConfigAccess) this).getRaw(key);
    }

    default List<Integer> getIntegerListCopy() {
        return ((ConfigAccess) this).copyIntegerList(((ConfigAccess) this).getKey());
    }

    default String formatString(NameEntry key, Object... args) {
        return TextConstants.formatTemplate((String) ((ConfigAccess) this).getRaw(key), args);
    }

    /**
     * The cast needs the stored object to be exactly a Long: an Integer throws ClassCastException
     * and a null throws NullPointerException on unboxing. getShortValue and getBoolean behave the
     * same way.
     */
    default long getLong(NameEntry key) {
        return (Long) ((ConfigAccess) this).getRaw(key);
    }

    // Formats every entry; a read-only copy is returned only when some entry changed.
    default List<String> getStrings(NameEntry key, Object... args) {
        List<String> raw;

        raw = ((ConfigAccess) this).<List<String>>getRaw(key);
        // With null or no arguments there is nothing to substitute, so the stored list itself is
        // returned.
        if (args != null && args.length > 0) {
            // toArray gives a fresh array, so writing formatted strings into it leaves the stored
            // list unchanged. Here formatted and original name the same array.
            String[] original = raw.toArray(new String[0]);
            String[] formatted = original;
            boolean modified = false;

            for (int i = 0; i < formatted.length; i++) {
                String value = formatted[i];
                String newValue = TextConstants.formatTemplate(value, args);
                // Once one entry differs, the flag stays true. If only the second of two entries
                // changes, it flips at i = 1 and both formatted entries are returned.
                if (!modified) {
                    modified = !value.equals(newValue);
                }

                formatted[i] = newValue;
            }

            if (modified) {
                return ReadOnlyList.of(formatted);
            }
        }

        // The stored list is returned uncopied, even when formatting ran but changed nothing.
        return raw;
    }

    default List<String> getFormattedStringsCopy(NameEntry key, Object... args) {
        return new ArrayList<>(((ConfigAccess) this).getFormattedStrings(key, args));
    }

    default Object getValue() {
        return ((ConfigAccess) this).getObject(((ConfigAccess) this).getKey());
    }

    default String format(Object... args) {
        return ((ConfigAccess) this).format(((ConfigAccess) this).getKey(), args);
    }

    default Object getObject(NameEntry key) {
        return ((ConfigAccess) this).getRaw(key);
    }

    default double getDouble() {
        return ((ConfigAccess) this).getDoubleValue(((ConfigAccess) this).getKey());
    }

    default short getShort() {
        return ((ConfigAccess) this).getShortValue(((ConfigAccess) this).getKey());
    }

    default short getShortValue(NameEntry key) {
        return (Short) ((ConfigAccess) this).getRaw(key);
    }

    /**
     * This default hook passes the raw value through unchanged.
     */
    default Object resolve(ConfigAccess source, Object rawValue) {
        return rawValue;
    }

    default <T> T getTyped() {
        return ((ConfigAccess) this).getRaw(((ConfigAccess) this).getKey());
    }

    default boolean getBoolean(NameEntry key) {
        return (Boolean) ((ConfigAccess) this).getRaw(key);
    }

    NameEntry getSource();

    Object getFallback();

    default boolean isEnabled() {
        return ((ConfigAccess) this).getBoolean(((ConfigAccess) this).getKey());
    }
}
