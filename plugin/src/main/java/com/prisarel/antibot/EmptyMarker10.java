/*
 * Package-private class with no fields, methods or constructors.
 */
package com.prisarel.antibot;

class EmptyMarker10 {
}
