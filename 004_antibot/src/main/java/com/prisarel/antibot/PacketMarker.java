/*
 * An empty package-private class with only a no-argument constructor and no state.
 */
package com.prisarel.antibot;

class PacketMarker {
  PacketMarker() {
  }
}
