/*
 * Typed getters over ConfigSection lookups. Each default method casts this to ConfigSection, so
 * implementors must also be ConfigSection. Values stored as a different type are converted through
 * toString and a parse. Missing keys give null, false or 0, or else the supplied default.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TypedConfigReader<K> {

    default String getString(K key) {
        Object o = ((ConfigSection) this).lookup(key);
        return o != null ? o.toString() : null;
    }

    default boolean getBoolean(K key) {
        Object o = ((ConfigSection) this).lookup(key);
        // A Boolean is returned as is. Anything else is true only if its text is "true", ignoring
        // case, so a missing key or the text "yes" gives false.
        return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString());
    }

    default int getInt(K key) {
        Object o = ((ConfigSection) this).lookup(key);
        // Values of other types go through their text. A stored Long 5 becomes "5" and then 5, but
        // a Double 2.5 gives "2.5", and parseInt throws NumberFormatException on that.
        return o instanceof Integer ? (Integer) o : o != null ? Integer.parseInt(o.toString()) : 0;
    }

    default long getLong(K key) {
        Object o = ((ConfigSection) this).lookup(key);
        return o instanceof Long ? (Long) o : o != null ? Long.parseLong(o.toString()) : 0L;
    }

    @Nonnull
    default Object getOrDefault(K key, Object def) {
        // A null default is rejected up front so that the @Nonnull result promise holds even when
        // the key is missing.
        if (def == null) throw new IllegalArgumentException(StringDecoderF.decode("\u00c3\u00e5\u00e7\u00e3\u00f8\u00f0\u00f9\u00a6\u00fd\u00e9\u00f5\u00ff\u00f0\u00ac\u00f0\u00ef\u00fd\u00fe\u0100\u0106\u00b3\u00f6\u00fa\u00b6\u0105\u010d\u0105\u0106\u00bc",
                (byte) 0, 66));
        Object o = ((ConfigSection) this).lookup(key);
        return o != null ? o : def;
    }

    default int getIntOrDefault(K key, int def) {
        // The int default is boxed to an Integer, so a missing key comes back on the instanceof
        // path; only stored non-Integer values are parsed.
        Object o = ((ConfigSection) this).lookupOrDefault(key, def);
        return o instanceof Integer ? (Integer) o : Integer.parseInt(o.toString());
    }

    default short getShort(K key, short def) {
        Object o = ((ConfigSection) this).lookupOrDefault(key, def);
        return o instanceof Short ? (Short) o : Short.parseShort(o.toString());
    }

    default double getDouble(K key, double def) {
        Object o = ((ConfigSection) this).lookupOrDefault(key, def);
        return o instanceof Double ? (Double) o : Double.parseDouble(o.toString());
    }

    @Nonnull
    default String getStringOrDefault(K key, String def) {
        return ((ConfigSection) this).lookupOrDefault(key, def).toString();
    }

    @Nullable
    default Object getObject(K key) {
        if (key == null) throw new IllegalArgumentException(StringDecoderN2.decode("\u051b\u0536\u054b\u04f3\u0537\u0536\u0544\u0545\u0547\u054d\u04fa\u053d\u0541\u04fd\u054c\u0554\u054c\u054d\u0503",
                (byte) 20, 69));
        // has is checked first, so a missing key gives null instead of reaching lookupRaw. A null
        // key is rejected before either call.
        return ((ConfigSection) this).has(key) ? ((ConfigSection) this).lookupRaw(key) : null;
    }

    boolean contains(K key);

    @Nullable
    Object getRaw(K key);

    @Nonnull
    default List<String> getStringListOrDefault(K key, List<String> def) {
        // The cast is unchecked: the list elements are not verified as Strings here, so a wrong
        // element type only fails when it is read.
        return (List<String>) ((ConfigSection) this).getOr(key, (Object) def);
    }

    @Nullable
    default List<?> getList(K key) {
        return (List<?>) ((ConfigSection) this).lookupList(key);
    }

    @Nullable
    default List<Integer> getIntegerList(K key) {
        return (List<Integer>) ((ConfigSection) this).lookupList(key);
    }

    @Nonnull
    default List<?> getListOrDefault(K key, List<?> def) {
        return (List<?>) ((ConfigSection) this).getOr(key, (Object) def);
    }

}
