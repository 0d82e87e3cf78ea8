/*
 * Gives any key-value source typed read access once an implementation supplies getRaw and
 * hasValue. Every read goes through getObject, which rejects null keys and returns null for absent
 * keys. The plain getters map absence to null, false or zero, while the Or variants go through
 * getRawOr and substitute a required non-null default. Numeric and boolean getters accept a boxed
 * value of the exact type or any object whose toString parses, so a stored "42" works. List and
 * generic getters only cast and never check element types.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TypedStore<K> {

    @Nonnull
    default <T> T getRequired(K key) {
        Object value = getObject(key);
        // An absent key throws instead of returning null, which is what backs the @Nonnull result.
        if (value == null)
            throw new IllegalStateException(StringDecoder.decode("\u04b7\u04d2\u04e7\u048f", (byte) 61, 68) + key
                    + TextDecoder.decode("\u048c\u04db\u04dd\u04e3\u0490\u04d7\u04e1\u04e8\u04e2\u04d9\u0497", (byte) 61, 67));
        // Unchecked cast: a wrong T surfaces as a ClassCastException at the caller's assignment,
        // not here.
        return (T) value;
    }

    default int getInt(K key) {
        Object value = getObject(key);
        // Only an exact Integer is unboxed; a Double 5.0 goes through toString as "5.0" and
        // parseInt throws NumberFormatException.
        if (value instanceof Integer)
            return (int) value;
        else if (value != null)
            return Integer.parseInt(value.toString());
        // An absent key gives 0, the same as a stored zero; use hasValue to tell them apart.
        return 0;
    }

    @Nonnull
    default <T> T getOr(K key, T def) {
        return (T) getRawOr(key, def);
    }

    @Nonnull
    default String getStringOr(K key, String def) {
        return getRawOr(key, def).toString();
    }

    default boolean getBoolean(K key) {
        Object value = getObject(key);
        if (value instanceof Boolean)
            return (boolean) value;
        // Other values are parsed ignoring case, and any text but "true" gives false, so "yes"
        // reads as false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    default boolean getBooleanOr(K key, boolean def) {
        // def is autoboxed, so it is never null and the null check in getRawOr cannot fire here.
        Object value = getRawOr(key, def);
        if (value instanceof Boolean)
            return (boolean) value;
        return Boolean.parseBoolean(value.toString());
    }

    @Nullable
    Object getRaw(K key);

    boolean hasValue(K key);

    @Nullable
    default <T> T getNullable(K key) {
        // No conversion happens: a stored String requested as Integer fails only when the caller
        // uses it.
        return (T) getObject(key);
    }

    @Nullable
    default List<?> getList(K key) {
        // Element types are unchecked; a list of numbers read through getStringList fails only
        // when an element is taken as a String.
        return getNullable(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return getNullable(key);
    }

    default int getIntOr(K key, int def) {
        Object value = getRawOr(key, def);
        if (value instanceof Integer)
            return (int) value;
        // A present but unparseable value throws NumberFormatException; def is used only when the
        // key is absent.
        return Integer.parseInt(value.toString());
    }

    default double getDouble(K key) {
        Object value = getObject(key);
        if (value instanceof Double)
            return (double) value;
        else if (value != null)
            return Double.parseDouble(value.toString());
        return 0D;
    }

    default long getLongOr(K key, long def) {
        Object value = getRawOr(key, def);
        // Exact type check, so a stored Integer 7 converts through "7" to 7L.
        if (value instanceof Long)
            return (long) value;
        return Long.parseLong(value.toString());
    }

    default short getShort(K key) {
        Object value = getObject(key);
        if (value instanceof Short)
            return (short) value;
        else if (value != null)
            return Short.parseShort(value.toString());
        return 0;
    }

    @Nullable
    default Object getObject(K key) {
        // Null keys are rejected here, so hasValue and getRaw never receive one.
        if (key == null)
            throw new IllegalArgumentException(MessageDecoder.decode("\u04ae\u04c9\u04de\u0486\u04ca\u04c9\u04d7\u04d8\u04da\u04e0\u048d\u04d0\u04d4\u0490\u04df\u04e7\u04df\u04e0\u0496",
                    (byte) 58, 67));
        // getRaw is called only after hasValue confirms the key, and a key stored with a null
        // value reads the same as a missing key.
        return hasValue(key) ? getRaw(key) : null;
    }

    @Nullable
    default List<Integer> getIntList(K key) {
        return getNullable(key);
    }

    @Nonnull
    default List<String> getStringListOr(K key, List<String> def) {
        return getOr(key, def);
    }

    @Nonnull
    default List<?> getListOr(K key, List<?> def) {
        return getOr(key, def);
    }

    default short getShortOr(K key, short def) {
        Object value = getRawOr(key, def);
        if (value instanceof Short)
            return (short) value;
        // parseShort throws for text outside the short range, such as "40000".
        return Short.parseShort(value.toString());
    }

    default double getDoubleOr(K key, double def) {
        Object value = getRawOr(key, def);
        if (value instanceof Double)
            return (double) value;
        return Double.parseDouble(value.toString());
    }

    default String getString(K key) {
        Object value = getObject(key);
        // Unlike getStringOr, an absent key gives null.
        return value != null ? value.toString() : null;
    }

    @Nonnull
    default List<Integer> getIntListOr(K key, List<Integer> def) {
        return getOr(key, def);
    }

    @Nonnull
    default Object getRawOr(K key, Object def) {
        // Refusing a null default keeps the @Nonnull promise and protects the toString calls in
        // getStringOr and the numeric Or getters.
        if (def == null)
            throw new IllegalArgumentException(LiteralDecoder.decode("\u052b\u054d\u054f\u054b\u0560\u0558\u0561\u050e\u0565\u0551\u055d\u0567\u0558\u0514\u0558\u0557\u0565\u0566\u0568\u056e\u051b\u055e\u0562\u051e\u056d\u0575\u056d\u056e\u0524",
                    (byte) 102, 67));
        Object o = getObject(key);
        return o != null ? o : def;
    }

    default long getLong(K key) {
        Object value = getObject(key);
        // Same rules as getInt: an exact Long is unboxed, other values are parsed, and absence
        // gives 0.
        if (value instanceof Long)
            return (long) value;
        else if (value != null)
            return Long.parseLong(value.toString());
        return 0L;
    }
}
