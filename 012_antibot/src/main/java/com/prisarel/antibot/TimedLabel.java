/*
 * Immutable label with start and end times, constructed only from within this package.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TimedLabel {
  final String label;
  
  final long startTime;
  
  final long endTime;
}
