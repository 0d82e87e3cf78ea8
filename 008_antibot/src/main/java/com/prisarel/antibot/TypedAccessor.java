/*
 * Gives typed reads over a keyed configuration. Each default method calls a TypedConfigAccessor
 * method (lookup, getOrDefault, getOr or getObject), then casts or parses the raw value. The plain
 * numeric reads return 0 when lookup finds nothing, and the Or variants pass a caller default
 * through. Numeric and boolean reads accept either the boxed type or any object whose toString
 * parses, so a stored string "5" read by getInt gives 5.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every default method casts this to TypedConfigAccessor, so an implementor that is not a
 * TypedConfigAccessor gets a ClassCastException.
 */
public interface TypedAccessor<K> {

    @Nullable
    default List<?> getList(K k) {
        return (List<?>) ((TypedConfigAccessor) this).getObject(k);
    }

    /**
     * If getOrDefault returns null, toString throws NullPointerException. Boolean.parseBoolean
     * gives true only for "true" in any case, and false for anything else, such as "yes".
     */
    default boolean getBooleanOr(K k, boolean bl) {
        Object object = ((TypedConfigAccessor) this).getOrDefault(k, bl);
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else {
            return Boolean.parseBoolean(object.toString());
        }
    }

    @Nonnull
    default List<?> getListOr(K k, List<?> list) {
        return (List<?>) ((TypedConfigAccessor) this).getOr(k, (Object) list);
    }

    /**
     * A non-Double value goes through its text: an Integer 3 parses to 3.0, and "abc" throws
     * NumberFormatException.
     */
    default double getDoubleOr(K k, double d) {
        Object object = ((TypedConfigAccessor) this).getOrDefault(k, d);
        if (object instanceof Double) {
            return (Double) object;
        } else {
            return Double.parseDouble(object.toString());
        }
    }

    @Nullable
    Object getRaw(K k);

    @Nullable
    default List<Integer> getIntegerList(K k) {
        // The cast is unchecked, so a wrong element type only fails when an element is read as
        // Integer.
        return (List<Integer>) ((TypedConfigAccessor) this).getObject(k);
    }

    /**
     * Unlike getValue, a missing key throws IllegalStateException naming the key. The cast to T is
     * unchecked, so a wrong type fails as ClassCastException only where the caller uses the
     * result.
     */
    @Nonnull
    default <T> T getRequired(K k) {
        Object object = ((TypedConfigAccessor) this).lookup(k);
        if (object == null) {
            throw new IllegalStateException(CountDecoder.D("\u040f\u042a\u043f\u03e7", (byte) 5, 68) + k + MessageDecoderH.D("\u03e4\u0433\u0435\u043b\u03e8\u042f\u0439\u0440\u043a\u0431\u03ef", (byte) 5, 68));
        }
        return (T) object;
    }

    /**
     * A missing value gives 0, and text outside -32768..32767, such as "40000", throws
     * NumberFormatException.
     */
    default short getShort(K k) {
        Object object = ((TypedConfigAccessor) this).lookup(k);
        if (object instanceof Short) {
            return (short) object;
        }
        if (object != null) {
            return Short.parseShort(object.toString());
        }
        return 0;
    }

    default double getDouble(K k) {
        Object object = ((TypedConfigAccessor) this).lookup(k);
        if (object instanceof Double) {
            return (Double) object;
        } else if (object != null) {
            return Double.parseDouble(object.toString());
        } else {
            return 0;
        }
    }

    boolean getBoolean(K k);

    @Nullable
    default <T> T getValue(K k) {
        return (T) ((TypedConfigAccessor) this).lookup(k);
    }

    default short getShortOr(K k, short s) {
        Object object = ((TypedConfigAccessor) this).getOrDefault(k, s);
        if (object instanceof Short) {
            return (short) object;
        }
        return Short.parseShort(object.toString());
    }

    @Nonnull
    default List<String> getStringList(K k, List<String> list) {
        return (List<String>) ((TypedConfigAccessor) this).getOr(k, (Object) list);
    }

    /**
     * A Long 5 is not an Integer, so it is parsed from "5". A null lookup gives 0, which cannot be
     * told apart from a stored 0.
     */
    default int getInt(K k) {
        Object object = ((TypedConfigAccessor) this).lookup(k);
        if (object instanceof Integer) {
            return (Integer) object;
        } else if (object != null) {
            return Integer.parseInt(object.toString());
        } else {
            return 0;
        }
    }

    @Nonnull
    default String getString(K k, String string) {
        return ((TypedConfigAccessor) this).getOrDefault(k, string).toString();
    }

    default int getIntOr(K k, int n) {
        Object object = ((TypedConfigAccessor) this).getOrDefault(k, n);
        if (object instanceof Integer) {
            return (int) object;
        }
        return Integer.parseInt(object.toString());
    }

    /**
     * Unlike getString, an absent key yields null rather than a default.
     */
    default String getStringOrNull(K k) {
        Object object = ((TypedConfigAccessor) this).lookup(k);
        return object != null ? object.toString() : null;
    }
}
