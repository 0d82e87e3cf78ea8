/*
 * Reads a setting for a NameEntry key through DebugSettings.load, falls back to getFallback() and
 * throws when both are null, then casts the value to the requested type. The no-argument accessors
 * apply the keyed getters to getKey(), and the copy variants wrap the result in a new ArrayList.
 * String lists and single strings can be run through TextConstants.formatTemplate with arguments.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface SettingsReader {

    NameEntry getKey();

    CommandArgs getSource();

    Object getFallback();

    default Object resolve(SettingsReader locator, Object currentValue) {
        return currentValue;
    }

    /**
     * Tries DebugSettings.load first; only a null result falls through to getFallback().
     */
    default <T> T getRaw(NameEntry key) {
        Object value = DebugSettings.load(this, key);
        if (value == null) {
            value = this.getFallback();
            if (value == null) {
                // Reached only when both the loaded value and the fallback are null.
                throw new IllegalArgumentException(Decoder12.decode("\u0441\u0463\u0465\u0461\u0476\u046e\u0477\u0424\u047b\u0467\u0473\u047d\u046e\u042a\u046e\u046d\u047b\u047c\u047e\u0484\u0431\u0474\u0478\u0434\u0483\u048b\u0483\u0484\u043a", (byte) 24, 68));
            }
        }
        // Unchecked cast: a wrong type is not caught here but surfaces as ClassCastException where
        // the caller uses the result.
        return (T) value;
    }

    default <T> T get() {
        return this.getRaw(this.getKey());
    }

    default int getInt() {
        return this.getInteger(this.getKey());
    }

    default long getLongValue() {
        return this.getLong(this.getKey());
    }

    default double getDouble() {
        return this.getDoubleValue(this.getKey());
    }

    default short getShort() {
        return this.getShortValue(this.getKey());
    }

    default boolean isEnabled() {
        return this.getBoolean(this.getKey());
    }

    default boolean getBoolean(NameEntry key) {
        return (Boolean)this.getRaw(key);
    }

    default short getShortValue(NameEntry key) {
        return (Short)this.getRaw(key);
    }

    default int getInteger(NameEntry key) {
        return (Integer)this.getRaw(key);
    }

    default long getLong(NameEntry key) {
        // Casts the boxed value exactly, so no widening happens: an Integer stored under a key
        // read with getLong throws ClassCastException.
        return (Long)this.getRaw(key);
    }

    default List<Integer> getIntegerValues(NameEntry key) {
        return (List)this.getRaw(key);
    }

    default List<Integer> getIntegerList() {
        return this.getIntegerValues(this.getKey());
    }

    default List<Integer> copyIntegerList(NameEntry key) {
        // The new ArrayList can be changed by the caller without touching the list getRaw
        // returned.
        return new ArrayList<Integer>(this.getIntegerValues(key));
    }

    default List<Integer> getIntegerListCopy() {
        return this.copyIntegerList(this.getKey());
    }

    default double getDoubleValue(NameEntry key) {
        return (Double)this.getRaw(key);
    }

    default Object getObject(NameEntry key) {
        return this.getRaw(key);
    }

    default List<?> getRawList(NameEntry key) {
        return (List)this.getRaw(key);
    }

    default List<?> getList() {
        return this.getRawList(this.getKey());
    }

    default List<?> copyList(NameEntry key) {
        return new ArrayList(this.getRawList(key));
    }

    default List<?> getListCopy() {
        return this.copyList(this.getKey());
    }

    default List<String> getFormattedStrings(NameEntry key, Object ... args) {
        List list = (List)this.getRaw(key);
        // With null or no args the stored list itself is returned untouched.
        if (args != null && args.length > 0) {
            // Every element must be a String, or toArray throws ArrayStoreException.
            String[] strings = (String[]) list.toArray(new String[0]);
            boolean changed = false;
            for (int i = 0; i < strings.length; ++i) {
                String template = strings[i];
                String res = TextConstants.formatTemplate(template, args);
                if (!changed && !template.equals(res)) {
                    changed = true;
                }
                strings[i] = res;
            }
            // A new ReadOnlyList is built only if some template changed; if formatTemplate returns
            // each string equal to its input, the original list is returned.
            if (changed) {
                return ReadOnlyList.of(strings);
            }
        }
        return list;
    }

    default List<String> getStrings(Object ... args) {
        return this.getFormattedStrings(this.getKey(), args);
    }

    default List<String> copyFormattedStrings(NameEntry key, Object ... args) {
        return new ArrayList<String>(this.getFormattedStrings(key, args));
    }

    default List<String> getStringsCopy(Object ... args) {
        return this.copyFormattedStrings(this.getKey(), args);
    }

    default Object getValue() {
        return this.getObject(this.getKey());
    }

    default String format(NameEntry key, Object ... args) {
        return TextConstants.formatTemplate((String)this.getRaw(key), args);
    }

    default String formatValue(Object ... args) {
        return this.format(this.getKey(), args);
    }

    public int getCount();
}
