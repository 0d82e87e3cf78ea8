/*
 * Reads typed settings for an implementing entry. Every accessor goes through readValue, which
 * asks ConfigStore for the value at a path, uses getFallback when that is null, and throws
 * IllegalArgumentException if both are null. Methods that take a path have no-argument twins that
 * pass getKey(). Typed getters are unchecked casts, so a value of the wrong type throws
 * ClassCastException. Copy variants wrap results in a new ArrayList, and the format variants run
 * TextFormatter.format2 on a string or on each line of a list.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ValueReader {
    StringArrayOptions getType();

    CmiStringArrayData getKey();

    int getIndex();

    Object getFallback();

    // Returns the value unchanged by default
    default Object convert(ValueReader source, Object value) {
        return value;
    }

    default <T> T readValue(CmiStringArrayData path) {
        Object value = ConfigStore.findValue(this, path);
        if (value == null) {
            value = getFallback();
            if (value == null) {
                throw new IllegalArgumentException(StringDecoder09.decode("\u014d\u016f\u0171\u016d\u0182\u017a\u0183\u0130\u0187\u0173\u017f\u0189\u017a\u0136\u017a\u0179\u0187\u0188\u018a\u0190\u013d\u0180\u0184\u0140\u018f\u0197\u018f\u0190\u0146", (byte) 69, 66));
            }
        }
        return (T) value;
    }

    default <T> T readAny(){
        return readValue(getKey());
    }

    default int readInt(CmiStringArrayData path) {
        // readValue never returns null, so unboxing cannot fail on null here. A stored Long or
        // Double still makes the Integer cast throw ClassCastException.
        return (Integer) readValue(path);
    }

    default int readIntDefault() {
        return readInt(getKey());
    }

    default long readLong(CmiStringArrayData path) {
        return (Long) readValue(path);
    }

    default long readLongDefault() {
        return readLong(getKey());
    }

    default double readDouble(CmiStringArrayData path) {
        return (Double) readValue(path);
    }

    default double asDouble(){
        return readDouble(getKey());
    }

    default boolean readBoolean(CmiStringArrayData path) {
        return (boolean) readValue(path);
    }

    default boolean readBooleanDefault() {
        return readBoolean(getKey());
    }
    default short readShortDefault() {
        return readShort(getKey());
    }

    default short readShort(CmiStringArrayData path) {
        // Casting an Object to short goes through Short and then unboxes, so a stored Integer
        // throws ClassCastException instead of narrowing.
        return (short) readValue(path);
    }

    default Object readObject(CmiStringArrayData path) {
        return readValue(path);
    }

    default Object readRaw(){
        return readObject(getKey());
    }

    default List<Integer> readIntList(CmiStringArrayData path) {
        return (List<Integer>) readValue(path);
    }
    default List<Integer> readIntListCopy() {
        return copyIntList(getKey());
    }
    default List<Integer> readIntListDefault() {
        return readIntList(getKey());
    }

    default List<Integer> copyIntList(CmiStringArrayData path) {
        return new ArrayList<>(readIntList(path));
    }

    default List<?> readList(CmiStringArrayData path) {
        return (List<?>) readValue(path);
    }

    default List<?> readListAll(){
        return readList(getKey());
    }

    default List<?> readListValues(){
        return copyList(getKey());
    }

    default List<?> copyList(CmiStringArrayData path) {
        return new ArrayList<>(readList(path));
    }

    default String format(CmiStringArrayData path, Object... args) {
        return TextFormatter.format2(readValue(path), args);
    }

    default String formatString(Object... args){
        return format(getKey(), args);
    }


    default List<String> formatEach(CmiStringArrayData path, Object... args) {
        // With null or empty args, the list that was read is returned as is, without a copy.
        List<String> template = readValue(path);
        if (args == null || args.length <= 0) {
            return template;
        }
        String[] formatted = template.toArray(new String[0]);
        boolean changed = false;
        for (int i = 0; i < formatted.length; i++) {
            String original = formatted[i];
            String value = TextFormatter.format2(original, args);
            // changed becomes true at the first line that format2 alters. For example, with two
            // lines where only the second is altered, it flips at i = 1.
            if (!changed && !original.equals(value)) {
                changed = true;
            }
            formatted[i] = value;
        }
        // If no line changed, the stored list instance comes back. Otherwise the result is a list
        // built by ListOptions.of from the formatted lines.
        return changed ? ListOptions.of(formatted) : template;
    }

    default List<String> formatList(Object... args){
        return formatEach(getKey(), args);
    }


    default List<String> formatListOf(CmiStringArrayData path, Object... args){
        // The copy lets callers modify the result whichever list formatEach returned.
        return new ArrayList<>(formatEach(path,args));
    }

    default List<String> formatValues(Object... args){
        return formatListOf(getKey(), args);
    }

}
