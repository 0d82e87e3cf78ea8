/*
 * Immutable wrapper for one value, read through a Lombok getter and constructible only within this
 * package.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ValueHolder<T> {

    private final T value;
}
