/*
 * Keeps one shared AntiBotPlatform in a static field, with Lombok accessors.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.Setter;

public class InstanceHolder {

  /**
   * Stays null until setInstance runs.
   */
  @Setter
  @Getter
  private static AntiBotPlatform instance;

}
