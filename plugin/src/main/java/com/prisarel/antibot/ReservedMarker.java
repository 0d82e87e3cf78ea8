/*
 * Package-private class whose only member is an empty package-private constructor.
 */
package com.prisarel.antibot;

class ReservedMarker {
    ReservedMarker() {
    }
}
