/*
 * Declares a package-private class with no fields or methods.
 */
package com.prisarel.antibot;

class EmptyMarker8 {
}
