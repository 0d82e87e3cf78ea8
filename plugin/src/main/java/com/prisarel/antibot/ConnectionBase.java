/*
 * writeAll casts this to TextOutput, writing the required string, then each additional one.
 */
package com.prisarel.antibot;

public interface ConnectionBase extends Supplier2 {

	boolean accepts(String method);

	default void writeAll(String required, String... additional) {
		((TextOutput) this).write(required);
		for (String opt : additional) {
			((TextOutput) this).write(opt);
		}
	}

	String getName();
}
