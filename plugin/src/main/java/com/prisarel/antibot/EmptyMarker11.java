/*
 * Declares a package-private class with no members and no behavior.
 */
package com.prisarel.antibot;

class EmptyMarker11 {}
