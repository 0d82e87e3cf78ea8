/*
 * Provides typed reads of a settings value. Every getter funnels into getValue, which asks
 * CachedSettings for the value under a key and otherwise uses getFallback. The no-key overloads
 * read the accessor's own getKey(). The list getters return either the stored list itself or a
 * fresh ArrayList copy that the caller may change.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ValueAccessor {
    LabelPriority getKey();
    ArgumentList getConfig();
    default Object resolve(ValueAccessor accessor, Object value) {
        return value;
    }

    Object getFallback();

    default boolean getBoolean(LabelPriority key) {
        return getValue(key);
    }

    /**
     * Formats each line with args through TextFormatter. Returns the stored list itself when args
     * are empty or no line changed, or else a read-only list of the formatted lines.
     */
    default List<String> formatList(LabelPriority key, Object... args) {
        List<String> value = getValue(key);
        if (args == null || args.length <= 0) {
            return value; // when args is null, there's no need to allocate a new array
        }

        String[] array = value.toArray(new String[0]);
        // Set once any formatted line differs from its template; if every line stays equal, no new
        // list is made.
        boolean formatted = false;
        for (int i = 0; i < array.length; i++) {
            String message = array[i];
            String formattedMessage = TextFormatter.formatTemplate(message, args);
            if (!formatted && !message.equals(formattedMessage)) {
                formatted = true;
            }
            array[i] = formattedMessage;
        }
        return formatted ? ReadOnlyList.of(array) : value;
    }

    /**
     * Copies into an ArrayList so callers may edit the result without touching the stored list.
     */
    default List<String> getStringList(LabelPriority key, Object... args) {
        return new ArrayList<>(formatList(key, args));
    }

    default List<?> getList(LabelPriority key) {
        return getValue(key);
    }

    default List<?> getList2(LabelPriority key) {
        return new ArrayList<>(getList(key));
    }

    /**
     * Unboxes the stored value, so it must hold an Integer.
     */
    default int getInt(LabelPriority key) {
        return getValue(key);
    }

    default short getShort(LabelPriority key) {
        return getValue(key);
    }

    default String format(LabelPriority key, Object... args) {
        return TextFormatter.formatTemplate((String) getValue(key), args);
    }

    /**
     * Returns the cached value, or getFallback() when the lookup gives null; if both are null it
     * throws IllegalArgumentException. The cast is unchecked and converts nothing, so a wrong
     * stored type surfaces as ClassCastException where the caller uses it.
     */
    default <T> T getValue(LabelPriority key) {
        Object value = CachedSettings.lookup(this, key);
        if (value == null) {
            value = getFallback();
            if (value == null) {
                throw new IllegalArgumentException(StringDecoder.decodeString("\u0541\u0563\u0565\u0561\u0576\u056e\u0577\u0524\u057b\u0567\u0573\u057d\u056e\u052a\u056e\u056d\u057b\u057c\u057e\u0584\u0531\u0574\u0578\u0534\u0583\u058b\u0583\u0584\u053a",
                        (byte) 65, 69));
            }
        }
        return (T) value;
    }

    default double getDouble(LabelPriority key) {
        return getValue(key);
    }

    default long getLong(LabelPriority key) {
        return getValue(key);
    }

    default Object getObject(LabelPriority key) {
        return getValue(key);
    }

    default List<Integer> getIntegerList(LabelPriority key) {
        return getValue(key);
    }

    default List<Integer> copyIntegerList(LabelPriority key) {
        return new ArrayList<>(getIntegerList(key));
    }

    int getIndex();

    /**
     * The overloads below apply the accessor's own key to the matching getter.
     */
    default boolean getDefaultBoolean() {
        return getBoolean(getKey());
    }

    default List<?> getDefaultList() {
        return getList(getKey());
    }

    default List<?> getDefaultStringList() {
        return getList2(getKey());
    }

    default int getInt() {
        return getInt(getKey());
    }

    default short getShort() {
        return getShort(getKey());
    }

    default String format(Object... args) {
        return format(getKey(), args);
    }

    default List<String> formatList(Object... args) {
        return formatList(getKey(), args);
    }

    default List<String> getStringList(Object... args) {
        return getStringList(getKey(), args);
    }

    default <T> T get() {
        return getValue(getKey());
    }

    default Object getObject() {
        return getObject(getKey());
    }

    default List<Integer> getIntegerList() {
        return getIntegerList(getKey());
    }

    default List<Integer> getIntegerListCopy() {
        return copyIntegerList(getKey());
    }

    default double getDouble() {
        return getDouble(getKey());
    }

    default long getLong() {
        return getLong(getKey());
    }
}
