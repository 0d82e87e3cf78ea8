package com.prisarel.antibot;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple interface role is centralizing the different means to access a value the most comfortably and without too much verbosity.
 *
 * @param <K> the key type
 */
public interface ValueAccessor<K> {

    /**
     * Checks if the generation has a key.
     *
     * @param key the key to check
     * @return {@code true} if the key exists otherwise {@code false}
     */
    boolean contains(K key);

    /**
     * Retrieves the value of the key if the generation is containing it, otherwise {@code null}.
     *
     * @param key the key to retrieves the value
     * @return the value or {@code null}
     */
    @Nullable
    Object getRaw(K key);

    /**
     * Returns the value as an {@code Object}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * This method can return {@code null}.
     *
     * Example: ../getValue(<key>);
     *
     * @param key the key to access the value
     * @return the value associated to the key if available otherwise {@code null}
     */
    @Nullable
    default Object getValue(K key) {
        // A null key is rejected here, before contains or getRaw ever sees it, so implementations
        // never receive a null key through these helpers.
        if (key == null) throw new IllegalArgumentException(DescriptorDecryptor.decode("\u0551\u056c\u0581\u0529\u056d\u056c\u057a\u057b\u057d\u0583\u0530\u0573\u0577\u0533\u0582\u058a\u0582\u0583\u0539", (byte) 74, 69));

        // Presence is checked first, so getRaw is only called for keys that contains reports; a
        // present key whose raw value is null still yields null.
        return contains(key) ? getRaw(key) : null;
    }

    /**
     * Returns the value as an {@code Object}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getOrDefault(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value associated to the key if available otherwise {@code default}
     */
    @Nonnull
    default Object getOrDefault(K key, Object defaultValue) {
        // Rejecting a null default is what lets every defaulted getter promise a non-null result;
        // getString(key, null) and the list variants with a null list therefore throw.
        if (defaultValue == null) throw new IllegalArgumentException(StringDecryptor.decode("\u0516\u0538\u053a\u0536\u054b\u0543\u054c\u04f9\u0550\u053c\u0548\u0552\u0543\u04ff\u0543\u0542\u0550\u0551\u0553\u0559\u0506\u0549\u054d\u0509\u0558\u0560\u0558\u0559\u050f", (byte) 22, 69));

        Object a = getValue(key);
        // A present key holding null falls back to the default, the same as a missing key.
        return a != null ? a : defaultValue;
    }

    /**
     * Returns the value as an {@code String}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * This method can return {@code null}.
     *
     * Example: ../getString(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code String} if available otherwise {@code null}
     */
    default String getString(K key) {
        Object a = getValue(key);
        // Non-string values are converted with toString, so an Integer 5 gives "5".
        return a != null ? a.toString() : null;
    }

    /**
     * Returns the value as an {@code String}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getString(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code String} if available otherwise {@code default}
     */
    @Nonnull
    default String getString(K key, String defaultValue) {
        // The default is passed through unchanged when the key is missing, otherwise the stored
        // value's toString is returned.
        return getOrDefault(key, defaultValue).toString();
    }

    /**
     * Returns the value as an {@code short}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * Return {@code 0} if the key isn't available.
     *
     * Note: this method cannot return {@code null}.
     *
     * Example: ../getShort(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code short} if available otherwise {@code 0}
     */
    default short getShort(K key) {
        Object a = getValue(key);
        // Only a Short is returned without parsing; any other type goes through toString, so
        // Integer 5 gives 5, but Double 5.0 ("5.0") or "40000" throw NumberFormatException.
        return a instanceof Short ? (short) a : a != null ? Short.parseShort(a.toString()) : 0;
    }

    /**
     * Returns the value as an {@code Short}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getShort(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code short} if available otherwise {@code default}
     */
    default short getShort(K key, short defaultValue) {
        // The short default is boxed to a Short, so a missing key takes the cast branch and never
        // reaches the parser.
        Object a = getOrDefault(key, defaultValue);
        return a instanceof Short ? (short) a : Short.parseShort(a.toString());
    }

    /**
     * Returns the value as an {@code int}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * Return {@code 0} if the key isn't available.
     *
     * Note: this method cannot return {@code null}.
     *
     * Example: ../getInt(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code int} if available otherwise {@code 0}
     */
    default int getInt(K key) {
        Object a = getValue(key);
        // Long 5L parses as "5" to 5, while a value outside the int range such as 3000000000
        // throws NumberFormatException.
        return a instanceof Integer ? (int) a : a != null ? Integer.parseInt(a.toString()) : 0;
    }

    /**
     * Returns the value as an {@code int}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getInt(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code int} if available otherwise {@code default}
     */
    default int getInt(K key, int defaultValue) {
        Object a = getOrDefault(key, defaultValue);
        // The boxed int default is an Integer, so a missing key never parses.
        return a instanceof Integer ? (int) a : Integer.parseInt(a.toString());
    }

    /**
     * Returns the value as an {@code long}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * Return {@code 0} if the key isn't available.
     *
     * Note: this method cannot return {@code null}.
     *
     * Example: ../getLong(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code long} if available otherwise {@code 0}
     */
    default long getLong(K key) {
        Object a = getValue(key);
        // An Integer 5 is not a Long, so it is parsed from "5" to 5L rather than cast.
        return a instanceof Long ? (long) a : a != null ? Long.parseLong(a.toString()) : 0;
    }

    /**
     * Returns the value as an {@code long}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getLong(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code long} if available otherwise {@code default}
     */
    default long getLong(K key, long defaultValue) {
        Object a = getOrDefault(key, defaultValue);
        // The boxed long default is a Long, so a missing key never parses.
        return a instanceof Long ? (long) a : Long.parseLong(a.toString());
    }

    /**
     * Returns the value as an {@code double}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * Return {@code 0} if the key isn't available.
     *
     * Note: this method cannot return {@code null}.
     *
     * Example: ../getDouble(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code double} if available otherwise {@code 0}
     */
    default double getDouble(K key) {
        Object a = getValue(key);
        // Integer 5 is parsed from "5" to 5.0; text that is not a number throws
        // NumberFormatException.
        return a instanceof Double ? (double) a : a != null ? Double.parseDouble(a.toString()) : 0;
    }

    /**
     * Returns the value as an {@code double}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getDouble(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code double} if available otherwise {@code default}
     */
    default double getDouble(K key, double defaultValue) {
        Object a = getOrDefault(key, defaultValue);
        // The boxed double default is a Double, so a missing key never parses.
        return a instanceof Double ? (double) a : Double.parseDouble(a.toString());
    }

    /**
     * Returns the value as an {@code boolean}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * Return {@code false} if the key isn't available.
     *
     * Example: ../isTrue(<key>);
     *
     * @param key the key to access the value
     * @return the value as a {@code boolean} if available otherwise {@code false}
     */
    default boolean isTrue(K key) {
        Object a = getValue(key);
        // Parsing never throws here: only the text "true", in any letter case, gives true, so
        // "yes" or 1 give false.
        return a instanceof Boolean ? (boolean) a :
                a != null && Boolean.parseBoolean(a.toString());
    }

    /**
     * Returns the value as an {@code boolean}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     *
     * Example: ../getBoolean(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @return the value as a {@code boolean} if available otherwise {@code default}
     */
    default boolean getBoolean(K key, boolean defaultValue) {
        Object a = getOrDefault(key, defaultValue);
        // A non-Boolean value is read the same lenient way, so a present but unrecognised value
        // yields false rather than the default.
        return a instanceof Boolean ? (boolean) a : Boolean.parseBoolean(a.toString());
    }

    /**
     * Returns the value as an {@code T}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * This method can return {@code null}.
     *
     * Example: ../getAny(<key>);
     *
     * @param key the key to access the value
     * @param <T> the type of the value
     * @return the value as a {@code T} if available otherwise {@code null}
     */
    @Nullable
    default <T> T getAny(K key) {
        // The cast is unchecked, so a value of the wrong type is not caught here but fails with
        // ClassCastException where the caller uses it.
        return (T) getValue(key);
    }

    /**
     * Returns the value as an {@code T}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * This method cannot return {@code null}.
     *
     * Example: ../getOr(<key>, <default>);
     *
     * @param key the key to access the value
     * @param defaultValue the value to return if the generation isn't containing the key
     * @param <T> the type of the value
     * @return the value as a {@code T} if available otherwise {@code default}
     */
    @Nonnull
    default <T> T getOr(K key, T defaultValue) {
        // Unchecked like getAny, so the returned value's type is not verified against the
        // default's type.
        return (T) getOrDefault(key, defaultValue);
    }

    /**
     * Returns the value as an {@code T}.
     * The result is depending of the context, therefore it is litterally the value pointed by the key.
     * This method cannot return {@code null}; it throws if the key isn't available.
     *
     * Example: ../require(<key>);
     *
     * @param key the key to access the value
     * @param <T> the type of the value
     * @return the value as a {@code T}
     * @throws IllegalStateException if the value isn't available
     */
    @Nonnull
    default <T> T require(K key) {
        Object a = getValue(key);

        // Both a missing key and a present key holding null are treated as unavailable.
        if (a == null) {
            // The key's toString is placed between the two message parts.
            throw new IllegalStateException(StringDeobfuscator.decode("\u053b\u0556\u056b\u0513", (byte) 105, 67) + key +
                    ByteStringDecoder.decode("\u0510\u055f\u0561\u0567\u0514\u055b\u0565\u056c\u0566\u055d\u051b", (byte) 105, 67));
        }

        return (T) a;
    }

    /**
     * Returns the value from the {@code List<String>} object.
     *
     * Example: ../getStringList(<key>);
     *
     * @param key the key to access the value
     * @return the {@code List<String>} object if available otherwise {@code null}
     */
    @Nullable
    default List<String> getStringList(K key) {
        // Only the List itself is returned; its elements are never checked, so a list holding
        // non-strings fails only when an element is read as a String.
        return getAny(key);
    }

    /**
     * Returns the value from the {@code List<String>} object.
     * This method cannot return {@code null}.
     * Example: ../getStringListOr(<key>, <default>);
     *
     * @param key the key to access the value
     * @param list the {@code List<String>} to return if the generation isn't containing the key
     * @return the {@code List<String>} object if available otherwise {@code list}
     */
    @Nonnull
    default List<String> getStringListOr(K key, List<String> list) {
        // A null list throws IllegalArgumentException, the same as a null default in getOrDefault.
        return getOr(key, list);
    }

    /**
     * Returns the value from the {@code List<Integer>} object.
     *
     * Example: ../getIntegerList(<key>);
     *
     * @param key the key to access the value
     * @return the {@code List<Integer>} object if available otherwise {@code null}
     */
    @Nullable
    default List<Integer> getIntegerList(K key) {
        // Elements are not checked, so a list holding non-integers fails only when an element is
        // read as an Integer.
        return getAny(key);
    }

    /**
     * Returns the value from the {@code List<Integer>} object.
     * This method cannot return {@code null}.
     * Example: ../getIntegerListOr(<key>, <default>);
     *
     * @param key the key to access the value
     * @param list the {@code List<Integer>} to return if the generation isn't containing the key
     * @return the {@code List<Integer>} object if available otherwise {@code list}
     */
    @Nonnull
    default List<Integer> getIntegerListOr(K key, List<Integer> list) {
        // A null list throws IllegalArgumentException, as in getOrDefault.
        return getOr(key, list);
    }

    /**
     * Returns the value from the {@code List<?>} object.
     *
     * Example: ../getList(<key>);
     *
     * @param key the key to access the value
     * @return the {@code List<?>} object if available otherwise {@code null}
     */
    @Nullable
    default List<?> getList(K key) {
        return getAny(key);
    }

    /**
     * Returns the value from the {@code List<?>} object.
     * This method cannot return {@code null}.
     * Example: ../getListOr(<key>, <default>);
     *
     * @param key the key to access the value
     * @param list the {@code List<?>} to return if the generation isn't containing the key
     * @return the {@code List<?>} object if available otherwise {@code list}
     */
    @Nonnull
    default List<?> getListOr(K key, List<?> list) {
        return getOr(key, list);
    }
}
