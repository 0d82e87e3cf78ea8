/*
 * Immutable, package-constructed value pairing a token with two long seed values.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class SeedKey {

  final String token;
  final long firstSeed;
  final long secondSeed;
}
