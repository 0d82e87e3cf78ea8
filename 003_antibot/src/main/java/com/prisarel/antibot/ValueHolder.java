/*
 * Holds one final value, built only within this package and read through getValue().
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ValueHolder<T> {

    private final T value;

}
