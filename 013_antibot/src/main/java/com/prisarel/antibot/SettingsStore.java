/*
 * Reads typed settings from a key-value source that implementations supply through hasValue and
 * findValue. Every getter funnels through getValue, which rejects a null key, returns null when
 * hasValue reports the key absent and otherwise asks findValue. The OrDefault getters go through
 * getValueOrDefault, which substitutes the caller's non-null default. Typed getters return a value
 * of the exact boxed type directly and otherwise parse the value's toString text.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SettingsStore<K> {

    boolean hasValue(K key);

    default String getString(K path) {
        Object value = this.getValue(path);
        return value != null ? value.toString() : null;
    }

    default int getInt(K path) {
        Object value = this.getValue(path);
        // Absent keys give 0. Other types are parsed from their text, so a Long 42 gives 42, while
        // a Double 1.5 or the text "abc" throws NumberFormatException.
        return value instanceof Integer ? (Integer) value : value != null ? Integer.parseInt(value.toString()) : 0;
    }

    @Nonnull
    default <T> T getOrDefault(K path, T def) {
        // This cast is unchecked, so a stored value of another type is returned as is. The
        // ClassCastException then appears only where the caller uses it as T.
        return (T) this.getValueOrDefault(path, def);
    }

    default long getLongOrDefault(K path, long def) {
        Object value = this.getValueOrDefault(path, def);
        // The default is boxed to Long and is returned directly when the key is absent. A stored
        // Integer 7 is parsed from "7".
        return value instanceof Long ? (Long) value : Long.parseLong(value.toString());
    }

    @Nonnull
    default List<String> getStringListOrDefault(K path, List<String> def) {
        return this.getOrDefault(path, def);
    }

    default boolean getBooleanOrDefault(K path, boolean def) {
        Object value = this.getValueOrDefault(path, def);
        // Boolean.parseBoolean accepts only "true", ignoring case, so a stored "yes" or 1 yields
        // false rather than failing.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    default short getShort(K path) {
        Object value = this.getValue(path);
        // Parsing goes through text, so an Integer 70000 throws NumberFormatException because it
        // exceeds the short range.
        return value instanceof Short ? (Short) value : value != null ? Short.parseShort(value.toString()) : 0;
    }

    @Nonnull
    default String getStringOrDefault(K path, String def) {
        return this.getValueOrDefault(path, def).toString();
    }

    @Nullable
    default <T> T getObject(K path) {
        Object value = this.getValue(path);
        return (T) value;
    }

    @Nullable
    default List<String> getStringList(K path) {
        return this.getObject(path);
    }

    default double getDoubleOrDefault(K path, double def) {
        Object value = this.getValueOrDefault(path, def);
        return value instanceof Double ? (Double) value : Double.parseDouble(value.toString());
    }

    default short getShortOrDefault(K path, short def) {
        Object value = this.getValueOrDefault(path, def);
        return value instanceof Short ? (Short) value : Short.parseShort(value.toString());
    }

    @Nullable
    default List<?> getList(K path) {
        return this.getObject(path);
    }

    @Nullable
    default List<Integer> getIntegerList(K path) {
        return this.getObject(path);
    }

    @Nonnull
    default List<Integer> getIntegerListOrDefault(K path, List<Integer> def) {
        return this.getOrDefault(path, def);
    }

    @Nullable
    default Object getValue(K path) {
        if (path == null)
            throw new IllegalArgumentException(StringDecryptorH.decrypt("\u0556\u0571\u0586\u052E\u0572\u0571\u057F\u0580\u0582\u0588\u0535\u0578\u057C\u0538\u0587\u058F\u0587\u0588\u053E",(byte)79, 69));
        // hasValue is checked first, so findValue is only asked for keys the store reports as
        // present.
        if (!this.hasValue(path)) {
            return null;
        }
        return this.findValue(path);
    }

    @Nullable
    Object findValue(K path);

    default double getDouble(K path) {
        Object value = this.getValue(path);
        return value instanceof Double ? (Double) value : value != null ? Double.parseDouble(value.toString()) : 0;
    }

    @Nonnull
    default List<?> getListOrDefault(K path, List<?> def) {
        return this.getOrDefault(path, def);
    }

    @Nonnull
    default Object getValueOrDefault(K path, Object def) {
        // A null default is refused, so the OrDefault getters can always unbox the result or call
        // toString on it.
        if (def == null)
            throw new IllegalArgumentException(StringDecoderG.decode("\u0105\u0127\u0129\u0125\u013a\u0132\u013b\u00e8\u013f\u012b\u0137\u0141\u0132\u00ee\u0132\u0131\u013f\u0140\u0142\u0148\u00f5\u0138\u013c\u00f8\u0147\u014f\u0147\u0148\u00fe",(byte)33, 65));
        Object value = this.getValue(path);
        return value != null ? value : def;
    }

    default int getIntOrDefault(K path, int def) {
        Object value = this.getValueOrDefault(path, def);
        return value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString());
    }

    default long getLong(K path) {
        Object value = this.getValue(path);
        return value instanceof Long ? (Long) value : value != null ? Long.parseLong(value.toString()) : 0;
    }

    @Nonnull
    default <T> T require(K path) {
        T value = this.getObject(path);
        // Both an absent key and a key whose findValue returns null fail here.
        if (value == null) {
            throw new IllegalStateException(CipherStrings.decrypt("\u053a\u0555\u056a\u0512",(byte)51, 70) + path + StringDecoderJ.decode("\u0105\u0154\u0156\u015c\u0109\u0150\u015a\u0161\u015b\u0152\u0110",(byte)51, 65));
        }
        return value;
    }

    default boolean getBoolean(K path) {
        Object value = this.getValue(path);
        // Absent keys give false. A non-Boolean value is true only when its text is "true" in any
        // case.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
