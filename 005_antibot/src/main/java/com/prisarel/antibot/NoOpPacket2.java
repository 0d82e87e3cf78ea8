/*
 * Empty Tag implementation with a no-argument constructor and no state or behavior.
 */
package com.prisarel.antibot;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class NoOpPacket2 implements Tag {
}
