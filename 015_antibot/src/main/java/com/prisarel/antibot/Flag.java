/*
 * Immutable holder for a single enabled switch, read through a generated getter.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Flag {
  @Getter
  final boolean enabled;
}
