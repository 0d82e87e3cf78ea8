/*
 * Gives typed read access to a key-value store whose implementer supplies only contains and
 * getRaw. Every other getter goes through get, which rejects a null key and returns null for an
 * absent key. Getters without a default turn an absent key into 0, false or null. Otherwise they
 * use the stored object when it already has the wanted boxed type, or parse its toString text.
 * Getters with a default go through getOrDefault, which rejects a null default, so they never see
 * null. List and generic getters only cast and never check element types.
 */
package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigAccessor<K> {

    /**
     * A stored Long or the String "7" is parsed from its text, giving 7; text such as "7.5" or
     * "abc" makes parseInt throw NumberFormatException.
     */
    default int getInt(K key) {
        Object object = get(key);
        if (object instanceof Integer) {
            return (int) object;
        }
        return object != null ? Integer.parseInt(object.toString()) : 0;
    }

    /**
     * This is an unchecked cast, so a stored value of another type shows up as a
     * ClassCastException only where the caller uses the result.
     */
    @Nonnull
    default <T> T getValueOr(K key, T defaultValue) {
        return (T) getOrDefault(key, defaultValue);
    }

    /**
     * An Integer 5 is not a Short, so it goes through parseShort("5") and gives 5; a stored 40000
     * is outside the short range and throws NumberFormatException.
     */
    default short getShort(K key) {
        Object object = get(key);
        if (object instanceof Short) {
            return (short) object;
        }
        return object != null ? Short.parseShort(object.toString()) : 0;
    }

    @Nullable
    Object getRaw(K key);

    @Nullable
    default List<Integer> getIntList(K key) {
        return this.getObject(key);
    }

    /**
     * Unlike the plain getters, an absent key is an error here: it throws IllegalStateException
     * with the key in its message rather than returning null, and the cast to T is unchecked.
     */
    @Nonnull
    default <T> T require(K key) {
        Object object = get(key);
        if (object == null) {
            throw new IllegalStateException(EncryptedStrings05.decode((""), (byte)101, 65) + key + DecoderTen.restore((""), (byte)101, 69));
        }
        return (T) object;
    }

    default double getDouble(K key) {
        Object object = get(key);
        if (object instanceof Double) {
            return (double) object;
        }
        return object != null ? Double.parseDouble(object.toString()) : 0;
    }

    /**
     * A stored non-String such as an Integer 3 comes back as "3"; when the key is absent, the
     * default's own toString is returned.
     */
    @Nonnull
    default String getString(K key, String defaultValue) {
        return this.getOrDefault(key, defaultValue).toString();
    }

    default int getInt(K key, int defaultValue) {
        Object object = getOrDefault(key, defaultValue);
        if (object instanceof Integer) {
            return (int) object;
        }
        return Integer.parseInt(object.toString());
    }

    default short getShort(K key, short defaultValue) {
        Object object = getOrDefault(key, defaultValue);
        if (object instanceof Short) {
            return (short) object;
        }
        return Short.parseShort(object.toString());
    }

    boolean contains(K key);

    /**
     * Every read passes through here; getRaw is called only after contains confirms the key, so an
     * implementer's getRaw need not handle missing keys.
     */
    @Nullable
    default Object get(K key) {
        if (key == null) {
            throw new IllegalArgumentException(CipherStringsTwo.reveal((""), (byte)57, 70));
        }
        return contains(key) ? getRaw(key) : null;
    }

    /**
     * The default is checked even when the key is present, so a null default always throws; this
     * is what lets the default-taking getters call toString without a null check.
     */
    @Nonnull
    default Object getOrDefault(K key, Object defaultValue) {
        if (defaultValue == null) {
            throw new IllegalArgumentException(DecoderTwo.unmask((""), (byte)28, 68));
        }
        Object object = get(key);
        if (object == null) {
            object = defaultValue;
        }
        return object;
    }

    default double getDouble(K key, double defaultValue) {
        Object object = getOrDefault(key, defaultValue);
        if (object instanceof Double) {
            return (double) object;
        }
        return Double.parseDouble(object.toString());
    }

    default long getLong(K key, long defaultValue) {
        Object object = getOrDefault(key, defaultValue);
        if (object instanceof Long) {
            return (long) object;
        }
        return Long.parseLong(object.toString());
    }

    /**
     * The nullable list getters rely on this unchecked cast, so a stored value that is not a list,
     * or that holds other element types, is not caught here.
     */
    @Nullable
    default <T> T getObject(K key) {
        return (T) get(key);
    }

    @Nonnull
    default List<Integer> getIntList(K key, List<Integer> defaultValue) {
        return this.getValueOr(key, defaultValue);
    }

    default long getLong(K key) {
        Object object = get(key);
        if (object instanceof Long) {
            return (long) object;
        }
        return object != null ? Long.parseLong(object.toString()) : 0;
    }

    @Nonnull
    default List<?> getList(K key, List<?> defaultValue) {
        return getValueOr(key, defaultValue);
    }

    @Nonnull
    default List<String> getStringList(K key, List<String> defaultValue) {
        return this.getValueOr(key, defaultValue);
    }

    /**
     * Text other than "true" in any letter case, such as "yes" or "1", parses to false rather than
     * failing.
     */
    default boolean getBoolean(K key) {
        Object object = get(key);
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return object != null && Boolean.parseBoolean(object.toString());
    }

    default boolean getBoolean(K key, boolean defaultValue) {
        Object object = getOrDefault(key, defaultValue);
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return Boolean.parseBoolean(object.toString());
    }

    default String getString(K key) {
        Object object = get(key);
        return object != null ? object.toString() : null;
    }

    @Nullable
    default List<?> getList(K key) {
        return this.getObject(key);
    }

    @Nullable
    default List<String> getStringList(K key) {
        return this.getObject(key);
    }
}
