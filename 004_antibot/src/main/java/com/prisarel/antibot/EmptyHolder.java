/*
 * Declares an empty package-private class with only the implicit default constructor.
 */
package com.prisarel.antibot;

class EmptyHolder {
}
