/*
 * Reads typed configuration values for NamedValue keys, with shortcuts that use getSource() as the
 * key. Every getter ends in getValue, which looks the key up through ValueTree and uses
 * getFallback() when the lookup yields null, throwing IllegalArgumentException if that is null
 * too. Results are cast unchecked to the caller's type, so a mismatch shows up as
 * ClassCastException where the result is used. String getters pass the stored text and the given
 * arguments through TextFormatter.formatTemplate.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface TypedValueReader {

  // Falls back to getFallback() when the key has no value.
  @SuppressWarnings("unchecked")
  default <T> T getValue(NamedValue configKey) {
    Object value = ValueTree.lookup(this, configKey);
    if (value == null) {
      Object fallback = getFallback();
      if (fallback != null) {
        return (T) fallback;
      }

      throw new IllegalArgumentException(
          MessageCodec.decode("\u0509\u052b\u052d\u0529\u053e\u0536\u053f\u04ec\u0543\u052f\u053b\u0545\u0536\u04f2\u0536\u0535\u0543\u0544\u0546\u054c\u04f9\u053c\u0540\u04fc\u054b\u0553\u054b\u054c\u0502", (byte) 9, 70));
    }
    return (T) value;
  }

  /**
   * Returns value unchanged; no method in this interface calls it.
   */
  default Object transform(TypedValueReader accessor, Object value) {
    return value;
  }

  Object getFallback();

  default List<?> getList(NamedValue configKey) {
    List<?> value = getRawList(configKey);
    // Returns a new ArrayList, so changes to the result do not reach the list that getRawList
    // returned.
    return new ArrayList<>(value);
  }

  default String formatDefault(Object... args) {
    return formatString(getSource(), args);
  }

  default Object getDefaultRaw() {
    return getRaw(getSource());
  }

  default Object getRaw(NamedValue configKey) {
    return getValue(configKey);
  }

  /**
   * Key used by every getter that takes no NamedValue argument.
   */
  NamedValue getSource();

  default short getDefaultShort() {
    return getShort(getSource());
  }

  default List<Integer> getDefaultIntegers() {
    return getIntegerList(getSource());
  }

  default boolean getBoolean(NamedValue configKey) {
    return getValue(configKey);
  }

  /**
   * The stored value must be a Double; an Integer such as 5 throws ClassCastException instead of
   * widening to 5.0.
   */
  default double getDouble(NamedValue configKey) {
    return getValue(configKey);
  }

  default List<String> formatList(NamedValue configKey, Object... args) {
    // Copies the result, so the caller gets an ArrayList whether formatStrings returned the
    // snapshot or the looked-up list.
    return new ArrayList<>(formatStrings(configKey, args));
  }

  default int getInt(NamedValue configKey) {
    return getValue(configKey);
  }

  default List<Integer> getIntegerList(NamedValue configKey) {
    return new ArrayList<>(getIntegerValues(configKey));
  }

  /**
   * Needs a stored Short; an Integer throws ClassCastException even when it fits in a short.
   */
  default short getShort(NamedValue configKey) {
    return getValue(configKey);
  }

  default long getLong(NamedValue configKey) {
    return getValue(configKey);
  }

  default List<?> getRawListDefault() {
    return getRawList(getSource());
  }

  default List<String> formatDefaultStrings(Object... args) {
    return formatStrings(getSource(), args);
  }

  default boolean getDefaultBoolean() {
    return getBoolean(getSource());
  }

  default List<Integer> getIntegers() {
    return getIntegerValues(getSource());
  }

  @SuppressWarnings("unchecked")
  default <T> T getValueDefault() {
    return (T) getValue(getSource());
  }

  default int getDefaultInt() {
    return getInt(getSource());
  }

  default long getDefaultLong() {
    return getLong(getSource());
  }

  default List<?> getListDefault() {
    return getList(getSource());
  }

  StringArgs getArgs();

  // Returns the stored list itself unless formatting changed at least one line.
  @SuppressWarnings("unchecked")
  default List<String> formatStrings(NamedValue configKey, Object... args) {
    List<String> value = (List<String>) getValue(configKey);
    // Null or empty args skip formatting, and the looked-up list comes back as is.
    if (args != null && args.length > 0) {
      String[] lines = value.toArray(new String[0]);
      // Tracks whether any line differs: with three lines where only the second holds a
      // placeholder, it turns true at i = 1, and all three formatted lines go into the snapshot.
      boolean changed = false;

      for (int i = 0; i < lines.length; i++) {
        String s = lines[i];
        String format = TextFormatter.formatTemplate(s, args);
        // Once changed is true the comparison is skipped, but every line is still formatted.
        if (!changed && !s.equals(format)) {
          changed = true;
        }

        lines[i] = format;
      }

      if (changed) {
        return (List<String>) (List<?>) ListenerSnapshot.of(lines);
      }
    }

    return value;
  }

  default List<String> formatDefaultStringList(Object... args) {
    return formatList(getSource(), args);
  }

  @SuppressWarnings("unchecked")
  default List<Integer> getIntegerValues(NamedValue configKey) {
    return (List<Integer>) getValue(configKey);
  }

  default double getDefaultDouble() {
    return getDouble(getSource());
  }

  default List<?> getRawList(NamedValue configKey) {
    return (List<?>) getValue(configKey);
  }

  int getSize();

  default String formatString(NamedValue configKey, Object... args) {
    // Casts the looked-up value to String, so a non-string value throws ClassCastException before
    // any formatting.
    return TextFormatter.formatTemplate((String) getValue(configKey), args);
  }
}
