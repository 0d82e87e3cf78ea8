/*
 * Package-private class with no fields or methods; only its type exists.
 */
package com.prisarel.antibot;

class EmptyMarker {
}
