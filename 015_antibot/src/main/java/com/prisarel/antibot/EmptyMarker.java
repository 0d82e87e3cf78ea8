/*
 * Package-private class with no members, so only its type can be used.
 */
package com.prisarel.antibot;

class EmptyMarker {
}
