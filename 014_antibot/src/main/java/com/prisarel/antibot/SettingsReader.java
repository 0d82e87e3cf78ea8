/*
 * Defines typed reads over a key-value settings source. Implementers supply only hasRawValue and
 * readRawValue, and every default method goes through getRawValue, which rejects a null key and
 * yields null for an absent key. The plain getters return 0, false or null when a key is missing.
 * The Or variants substitute a required non-null default instead, and getRequired throws.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("unchecked")
public interface SettingsReader<K> {

    boolean hasRawValue(K key);

    @Nullable Object readRawValue(K key);

    @Nullable
    default Object getRawValue(K key) {
        if (key == null) {
            throw new IllegalArgumentException(StringCipher.decode("\u0538\u0553\u0568\u0510\u0554\u0553\u0561\u0562\u0564\u056a\u0517\u055a\u055e\u051a\u0569\u0571\u0569\u056a\u0520",
                    (byte) 104, 67));
        }
        // readRawValue is consulted only after hasRawValue confirms the key, so an absent key
        // always maps to null.
        return hasRawValue(key) ? readRawValue(key) : null;
    }

    @Nonnull
    default <T> T getRequired(K key) {
        Object value = getRawValue(key);
        if (value == null) {
            // A missing key ends in an IllegalStateException whose message includes the key. The
            // cast at the return is unchecked, so a wrong T surfaces later at the caller.
            throw new IllegalStateException(LiteralCipher.decode("\u04c3\u04de\u04f3\u049b",
                    (byte) 65, 67) + key
                    + PhraseCipher.decode("\u0121\u0170\u0172\u0178\u0125\u016c\u0176\u017d\u0177\u016e\u012c",
                    (byte) 65, 65));
        }

        return (T) value;
    }

    default boolean isTrue(K key) {
        Object value = getRawValue(key);
        // A non-Boolean value is parsed from its text, so "TRUE" gives true, but "yes" or 1 gives
        // false, and an absent key gives false.
        return value instanceof Boolean ? (boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    default short getShort(K key) {
        Object value = getRawValue(key);
        return value instanceof Short ? (short) value : value != null ? Short.parseShort(value.toString()) : 0;
    }

    default int getInt(K key) {
        Object value = getRawValue(key);
        // A value stored with another type is reparsed from its text. A Long 5 becomes "5" and
        // then 5, while a Double 5.0 fails with NumberFormatException, and an absent key gives 0.
        return value instanceof Integer ? (int) value : value != null ? Integer.parseInt(value.toString()) : 0;
    }

    default long getLong(K key) {
        Object value = getRawValue(key);
        return value instanceof Long ? (long) value : value != null ? Long.parseLong(value.toString()) : 0;
    }

    default double getDouble(K key) {
        Object value = getRawValue(key);
        // An Integer 3 is not a Double, so it goes through the text "3" and parses to 3.0.
        return value instanceof Double ? (double) value : value != null ? Double.parseDouble(value.toString()) : 0;
    }

    default String getStringValue(K key) {
        Object value = getRawValue(key);
        return value != null ? value.toString() : null;
    }

    @Nonnull
    default Object getValueOr(K key, Object def) {
        // A null default is rejected up front so that the result can be promised non-null.
        if (def == null) {
            throw new IllegalArgumentException(TextCipher.decode("\u04ec\u050e\u0510\u050c\u0521\u0519\u0522\u04cf\u0526\u0512\u051e\u0528\u0519\u04d5\u0519\u0518\u0526\u0527\u0529\u052f\u04dc\u051f\u0523\u04df\u052e\u0536\u052e\u052f\u04e5",
                    (byte) 81, 68));
        }
        Object value = getRawValue(key);
        return value != null ? value : def;
    }

    @Nonnull
    default <T> T getOr(K key, T def) {
        return (T) getValueOr(key, def);
    }

    default int getIntOr(K key, int def) {
        Object value = getValueOr(key, def);
        // The int default is boxed to Integer, so an absent key returns it through the instanceof
        // branch. A stored String "7" parses to 7, and text that is not a number throws
        // NumberFormatException.
        return value instanceof Integer ? (int) value : Integer.parseInt(value.toString());
    }

    default long getLongOr(K key, long def) {
        Object value = getValueOr(key, def);
        return value instanceof Long ? (long) value : Long.parseLong(value.toString());
    }

    default short getShortOr(K key, short def) {
        Object value = getValueOr(key, def);
        return value instanceof Short ? (short) value : Short.parseShort(value.toString());
    }

    default double getDoubleOr(K key, double def) {
        Object value = getValueOr(key, def);
        return value instanceof Double ? (double) value : Double.parseDouble(value.toString());
    }

    default boolean getBooleanOr(K key, boolean def) {
        Object value = getValueOr(key, def);
        return value instanceof Boolean ? (boolean) value : Boolean.parseBoolean(value.toString());
    }

    @Nonnull
    default String getStringOr(K key, String def) {
        return getValueOr(key, def).toString();
    }

    @Nullable
    default <T> T getObject(K key) {
        // This cast is unchecked, and the list getters below reuse it. Element types are therefore
        // never checked, and a mismatch surfaces only when the elements are read.
        return (T) getRawValue(key);
    }

    @Nullable
    default List<?> getRawList(K key) {
        return getObject(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return getObject(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return getObject(key);
    }

    @Nonnull
    default List<?> getList(K key, List<?> def) {
        return getOr(key, def);
    }

    @Nonnull
    default List<String> getStringListOr(K key, List<String> def) {
        return getOr(key, def);
    }

    @Nonnull
    default List<Integer> getIntegerListOr(K key, List<Integer> def) {
        return getOr(key, def);
    }

}
