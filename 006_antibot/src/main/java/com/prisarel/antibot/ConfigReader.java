package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigReader {

  /**
   * Short value stored at the current location.
   */
  default short getShort() {
    return this.getShortOf(this.getKey());
  }

  /**
   * Copy of the formatted string list at the current location.
   */
  default List<String> getListDefault(Object... replacements) {
    return this.getFormattedList(this.getKey(), replacements);
  }

  /**
   * Typed list at the given location, defensively copied.
   */
  default List<?> getList(Cursor cursor) {
    return (List) new ArrayList(this.getRawList(cursor));
  }

  /**
   * Formatted string list at the given location, defensively copied.
   */
  default List<String> getFormattedList(Cursor key, Object... replacements) {
    return (List) new ArrayList(this.formatStrings(key, replacements));
  }

  /**
   * Typed list at the given location; cheaper than {@code getList} when no copy is needed.
   */
  default List<?> getRawList(Cursor cursor) {
    return (List) this.getValue(cursor);
  }

  /**
   * Value stored at the current location.
   */
  default <T> T getObject() {
    return (T) this.getValue(this.getKey());
  }

  /**
   * Formatted string list at the current location.
   */
  default List<String> getStrings(Object... replacements) {
    return this.formatStrings(this.getKey(), replacements);
  }

  /**
   * Long value at the given location.
   */
  default long getLong(Cursor cursor) {
    return (Long) this.getValue(cursor);
  }

  /**
   * Returns the integer list stored at the current location.
   */
  default List<Integer> getIntList() {
    return this.getIntListOf(this.getKey());
  }

  /**
   * Formatted string list at the given location; the stored list is returned when no entry changes.
   */
  default List<String> formatStrings(Cursor cursor, Object... placeholders) {
    List<?> list = (List) this.getValue(cursor);
    if (placeholders != null && placeholders.length > 0) {
      String[] formatted = list.toArray(new String[0]);
      boolean changed = false;

      for (int i = 0; i < formatted.length; ++i) {
        String raw = formatted[i];
        String value = IntFormatter.formatPlaceholders(raw, placeholders);
        if (!changed && !raw.equals(value)) {
          changed = true;
        }

        formatted[i] = value;
      }

      if (changed) {
        return ReadOnlyList.wrap(formatted);
      }
    }

    return (List<String>)list;
  }

  default List<Integer> getIntListCopy() {
    return this.copyIntList(this.getKey());
  }

  default double getDouble(Cursor cursor) {
    return (Double) this.getValue(cursor);
  }

  /**
   * Double value at the current location.
   */
  default double getDoubleDefault() {
    return this.getDouble(this.getKey());
  }

  /**
   * Raw list value stored at the current location.
   */
  default List<?> getRawListDefault() {
    return this.getRawList(this.getKey());
  }

  /**
   * Boolean value stored at the current location.
   */
  default boolean getBoolean() {
    return this.getBooleanOf(this.getKey());
  }

  /**
   * Formatted string value targeted by the cursor.
   */
  default String formatString(Cursor cursor, Object... placeholders) {
    String value = (String) this.getValue(cursor);
    return IntFormatter.formatPlaceholders(value, placeholders);
  }

  int getInt();

  /**
   * Formatted string value at the current location.
   */
  default String getFormattedString(Object... replacements) {
    return this.formatString(this.getKey(), replacements);
  }

  /**
   * Long value stored at the current location.
   */
  default long getLongDefault() {
    return this.getLong(this.getKey());
  }

  /**
   * Raw object stored at the current location.
   */
  default Object getObjectDefault() {
    return this.getObjectOf(this.getKey());
  }

  /**
   * Integer list stored at the given location.
   */
  default List<Integer> getIntListOf(Cursor cursor) {
    return (List) this.getValue(cursor);
  }

  /**
   * Convenience accessor mirroring {@link #getIntOf(Cursor)} without an explicit position.
   */
  default int getIntDefault() {
    return this.getIntOf(this.getKey());
  }

  /**
   * Mutable copy of the integer list stored at the given location.
   */
  default List<Integer> copyIntList(Cursor cursor) {
    return new ArrayList(this.getIntListOf(cursor));
  }

  /**
   * Short value stored at the given location.
   */
  default short getShortOf(Cursor cursor) {
    return (Short) this.getValue(cursor);
  }

  /**
   * Fallback value used when a lookup finds nothing.
   */
  Object getRawValue();

  /**
   * Location referenced by this reader within the underlying document.
   */
  Cursor getKey();

  /**
   * Integer value stored at the given location.
   */
  default int getIntOf(Cursor cursor) {
    return (Integer) this.getValue(cursor);
  }

  default Object adapt(ConfigReader reader, Object original) {
    return original;
  }

  /**
   * Copy of the list located at the current position.
   */
  default List<?> getListAll() {
    return this.getList(this.getKey());
  }

  /**
   * Raw object stored at the given location.
   */
  default Object getObjectOf(Cursor cursor) {
    return this.getValue(cursor);
  }

  TextLines getSource();

  /**
   * Value at the given location; falls back to the reader's default when missing.
   */
  default <T> T getValue(Cursor cursor) {
    T value = (T) ConfigRegistry.lookup(this, cursor);
    if (value == null) {
      value = (T) this.getRawValue();
      if (value == null) {
        throw new IllegalArgumentException(ConfigStringDecoder.E("", (byte) 72, 69));
      }
    }

    return value;
  }

  /**
   * Boolean value stored at the given location.
   */
  default boolean getBooleanOf(Cursor cursor) {
    return (Boolean) this.getValue(cursor);
  }
}
