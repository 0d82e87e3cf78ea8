/*
 * Holds one final value, read through Lombok's getValue; only code in this package can construct
 * it.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ValueBox<T> {

    private final T value;
}
