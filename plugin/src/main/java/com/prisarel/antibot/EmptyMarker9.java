/*
 * Package-private class with no members, fields or behaviour of its own.
 */
package com.prisarel.antibot;

class EmptyMarker9 {
}
