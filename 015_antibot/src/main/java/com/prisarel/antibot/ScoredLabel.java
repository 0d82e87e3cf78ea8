/*
 * Holds a label with a fixed priority and a mutable score; the score starts at defaultScore, which
 * works out to -1.
 */
package com.prisarel.antibot;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ScoredLabel {

  final String label;
  private static int defaultScore = -1 >>> 140 | -1 << -140;
  final int priority;

  int score = ScoredLabel.defaultScore;

  public int getPriority() {
    return priority;
  }

  public int getScore() {
    return score;
  }

  public String getLabel() {
    return label;
  }

}
