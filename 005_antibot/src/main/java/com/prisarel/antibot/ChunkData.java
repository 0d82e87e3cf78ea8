/*
 * Groups values given to the all-arguments constructor in declaration order and exposes them
 * through Lombok-generated getters.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ChunkData {

  int version;
  String name;
  String label;
  boolean enabled;
  int width;
  int height;
  LoginAttempt[] palette;
  LoginAttempt[] blockData;
  LoginAttempt[] skyLight;
  LoginAttempt[] blockLight;
  long startTime;
  long endTime;

}
