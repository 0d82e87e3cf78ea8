/*
 * Immutable holder for a single enabled switch, with a Lombok-generated constructor and getter.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Flag {
    final boolean enabled;
}
