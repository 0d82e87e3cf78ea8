/*
 * Exposes a nullable parent handle and a priority, and isEmpty reports false unless overridden.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface StatusProvider2 {

    @Nullable ConnectionHandle5 getParent();

    int getPriority();

    /**
     * Returns {@code false} as default.
     */
    default boolean isEmpty() {
		return false;
	}
}
