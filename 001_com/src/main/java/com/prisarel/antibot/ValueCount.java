/*
 * Immutable pair of a ValueType and an int count, exposed through CountedValue.
 */
package com.prisarel.antibot;

public class ValueCount implements CountedValue {
	private final ValueType value;
	private final int count;

	public ValueCount(ValueType value, int count) {
		this.value = value;
		this.count = count;
	}

	@Override
	public ValueType getValue() {
		return value;
	}

	@Override
	public int getCount() {
		return count;
	}

}
