/*
 * Immutable first part, last part and nullable suffix, set through the generated constructor.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class NameParts {
  final String firstPart;
  
  final String lastPart;
  
  @Nullable
  final String suffix;
}
