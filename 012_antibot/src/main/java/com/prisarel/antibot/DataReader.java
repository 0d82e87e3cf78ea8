/*
 * Gives typed access to one configuration value per ThrottleEntry. Every read goes through
 * readValue, which asks StringCache for the value keyed by this reader and the entry, falls back
 * to getRawValue, and throws when both are null. The result is cast unchecked to the type the
 * calling method returns. The readDefault variants use getEntry() as the entry, and the string
 * helpers pass values through NumberFormatter.formatPlaceholders.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface DataReader {
   default Object identity(final DataReader source, final Object value) {
      return value;
   }
   default String readFormattedValue(final ThrottleEntry entry, final Object... arguments) {
      return NumberFormatter.formatPlaceholders((String) readValue(entry), arguments);
   }
   default String readDefaultFormattedValue(final Object... arguments) {
      return readFormattedValue(this.getEntry(), arguments);
   }
   /**
    * Returns the stored list itself when no arguments are given or when no element changes after
    * formatting. Only when at least one element differs, say the second of two, does it return a
    * new read-only list of all the formatted elements.
    */
   default List<String> formatStrings(final ThrottleEntry entry, final Object... arguments) {
      final List<String> baseList = readValue(entry);
      if (arguments == null || arguments.length <= 0) {
         return baseList;
      }
      final String[] list = baseList.toArray(new String[0]);

      boolean changed = false;
      for (int i = 0; i < list.length; i++) {
         final String str = list[i];
         final String formatted = NumberFormatter.formatPlaceholders(str, arguments);
         if (!changed && !str.equals(formatted)) {
            changed = true;
         }
         list[i] = formatted;
      }
      return changed ? ReadOnlyList.of(list) : baseList;
   }
   /**
    * Copies into an ArrayList, so the caller gets a mutable list that is separate from the stored
    * or read-only one.
    */
   default List<String> readFormattedList(final ThrottleEntry entry, final Object... arguments) {
      return new ArrayList<>(formatStrings(entry, arguments));
   }
   default List<String> readDefaultStrings(final Object... arguments) {
      return formatStrings(this.getEntry(), arguments);
   }
   default List<String> readStringList(final Object... arguments) {
      return readFormattedList(this.getEntry(), arguments);
   }
   default boolean isEnabled() {
      return readBoolean(this.getEntry());
   }
   int getCount();
   Object getRawValue();
   ThrottleEntry getEntry();
   StringOptions getSource();
   /**
    * A wrong stored type is not caught here; it shows up as a ClassCastException where the caller
    * assigns or unboxes the result. Because of the null check, primitive reads never unbox null.
    */
   default <T> T readValue(final ThrottleEntry entry) {
      Object result = StringCache.lookup(this, entry);
      // The raw value is used only when the cache returns nothing, and this code does not store it
      // back.
      if (result == null) {
         result = getRawValue();
         if (result == null) {
            throw new IllegalArgumentException(ErrorTextDecoder.decode("\u04e0\u0502\u0504\u0500\u0515\u050d\u0516\u04c3\u051a\u0506\u0512\u051c\u050d\u04c9\u050d\u050c\u051a\u051b\u051d\u0523\u04d0\u0513\u0517\u04d3\u0522\u052a\u0522\u0523\u04d9", (byte)77, 68));
         }
      }
      return (T) result;
   }
   default <T> T readDefaultValue() {
      return readValue(this.getEntry());
   }
   /**
    * Unboxes the Boolean returned by readValue; isEnabled reads the default entry through this
    * method.
    */
   default boolean readBoolean(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default int readInt(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default int readDefaultInt() {
      return readInt(this.getEntry());
   }
   default short readShort(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default short readDefaultShort() {
      return readShort(this.getEntry());
   }
   default long readLong(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default long readDefaultLong() {
      return readLong(this.getEntry());
   }
   default double readDouble(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default double readDefaultDouble() {
      return readDouble(this.getEntry());
   }
   default List<Integer> readIntegerList(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default List<Integer> readDefaultIntegerList() {
      return readIntegerList(this.getEntry());
   }
   default List<Integer> readIntegerCopy(final ThrottleEntry entry) {
      return new ArrayList<>(readIntegerList(entry));
   }
   default List<?> readRawList(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default List<?> readDefaultRawList() {
      return readRawList(this.getEntry());
   }
   default List<Integer> readDefaultIntCopy() {
      return readIntegerCopy(this.getEntry());
   }
   default List<?> readList(final ThrottleEntry entry) {
      return new ArrayList(readRawList(entry));
   }
   default List<?> readDefaultList() {
      return readList(this.getEntry());
   }
   default Object readObject(final ThrottleEntry entry) {
      return readValue(entry);
   }
   default Object readDefaultObject() {
      return readObject(this.getEntry());
   }
}
