/*
 * Reads typed configuration values. Each no-argument accessor passes getKey() to its keyed
 * overload, and the typed overloads all end in getValue(key), which tries EntryStore for this
 * reader and key, then falls back to getRaw(). Results come from unchecked casts, so a value of
 * the wrong type fails with ClassCastException at the caller.
 */
package com.prisarel.antibot;

import java.util.ArrayList;
import java.util.List;

public interface ConfigReader {
	
	ArgumentSet getConfigNode();
	
	NamedCode getKey();

	Object getRaw();
	
	int getSize();
	
	default String getFormattedString(Object... replaces) {
		return getFormattedString(getKey(), replaces);
	}
    
    default Object getObject() {
        return getObject(getKey());
    }
    
    default List<Integer> getIntList() {
    	return getIntList(getKey());
    }
    
    default List<Integer> getIntListCopy() {
    	return getIntListCopy(getKey());
    }
    
    default List<String> getFormattedStrings(Object... replaces) {
    	return formatStrings(getKey(), replaces);
    }
    default List<String> getStrings(Object... replaces) {
    	return getStrings(getKey(), replaces);
    }

    default String getFormattedString(NamedCode key, Object... replaces) {
        String string = getValue(key);
        return TextFormatter.format2(string, replaces);
    }


    /**
     * Hook that returns the value unchanged; the reader argument is not used here.
     */
    default Object passThrough(ConfigReader manager, Object value) {
		return value;
	}

	default <T> T getValue() {
		return getValue(getKey());
	}

	// Looks the key up in the store, falling back to the raw value.
	@SuppressWarnings("unchecked")
	default <T> T getValue(NamedCode key) {
		Object value = EntryStore.getValue(this, key);
		if (value != null) {
			return (T) value;
		}
		// getRaw() takes no key, so any key missing from the store resolves to this reader's raw
		// value.
		value = getRaw();
		if (value != null) {
			return (T) value;
		}
		// Reached only when both the store and the raw value are null, so getValue never returns
		// null.
		throw new IllegalArgumentException(StringDecoder08.E("\u050c\u052e\u0530\u052c\u0541\u0539\u0542\u04ef\u0546\u0532\u053e\u0548\u0539\u04f5\u0539\u0538\u0546\u0547\u0549\u054f\u04fc\u053f\u0543\u04ff\u054e\u0556\u054e\u054f\u0505", (byte) 12, 69));
	}
	
	default List<Integer> getIntList(NamedCode key) {
		return getValue(key);
	}

	default List<Integer> getIntListCopy(NamedCode key) {
		// The copy lets the caller mutate the list without altering the stored one.
		return new ArrayList<>(getIntList(key));
	}

	default List<String> getStrings(NamedCode key, Object... replaces) {
		// Always copies, unlike getFormattedStrings, which may hand back the stored list.
		return new ArrayList<>(formatStrings(key, replaces));
	}

	// Returns the stored list itself unless formatting changed at least one entry.
	default List<String> formatStrings(NamedCode key, Object... replaces) {
		List<String> list = getValue(key);
		if (replaces != null && replaces.length > 0) {
			// Formatting works on an array copy, so the stored list is never modified.
			String[] strArray = list.toArray(new String[0]);
			boolean equals = false;
			for (int i = 0; i < strArray.length; i++) {
				String value = strArray[i];
				String formatted = TextFormatter.format2(value, replaces);
				if (!equals && !value.equals(formatted)) {
					// Set once any entry differs from its formatted form; later entries are still
					// formatted.
					equals = true;
				}
				strArray[i] = formatted;
			}
			if (equals) {
				return ReadOnlyList.of(strArray);
			}
		}
		// With null or empty replaces no formatting runs, and the stored list is returned as is.
		return list;
	}
	
	default short getShort() {
		return getShort(getKey());
	}

	default short getShort(NamedCode key) {
		return getValue(key);
	}
	
	default List<?> getList() {
		return getList(getKey());
	}
	
	default List<?> getList(NamedCode key) {
		return getValue(key);
	}
	
	default List<?> getList2() {
		return getListCopy(getKey());
	}
	
	default int getInt() {
		return getInt(getKey());
	}

	default int getInt(NamedCode key) {
		return getValue(key);
	}
	
	default long getLong() {
		return getLong(getKey());
	}

	default long getLong(NamedCode key) {
		return getValue(key);
	}

	default List<?> getListCopy(NamedCode key) {
		return new ArrayList<>(getList(key));
	}
	
	default double getDouble() {
		return getDouble(getKey());
	}

	default double getDouble(NamedCode key) {
		return getValue(key);
	}
	
	default boolean getBoolean() {
		return getBoolean(getKey());
	}

	default boolean getBoolean(NamedCode key) {
		return getValue(key);
	}
	
	default Object getObject(NamedCode key) {
		return getValue(key);
	}
}
