/*
 * An empty package-private class with no fields, methods or constructors declared.
 */
package com.prisarel.antibot;

class UnusedHelper {
}
