/*
 * Package-private class with no members, identical in shape to ReservedMarkerA.
 */
package com.prisarel.antibot;

class ReservedMarkerB {
}
